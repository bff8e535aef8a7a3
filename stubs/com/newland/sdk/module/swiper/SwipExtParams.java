// Stand-in for the device SDK's extra card-swipe parameters (a type only here).
package com.newland.sdk.module.swiper;

public class SwipExtParams {
}
