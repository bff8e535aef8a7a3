// Stand-in for the device SDK's card-swipe result (a type only here).
package com.newland.sdk.module.swiper;

public class SwipResult {
}
