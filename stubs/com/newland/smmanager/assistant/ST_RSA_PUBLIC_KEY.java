// Stand-in for the security manager's RSA public key struct (a type only here).
package com.newland.smmanager.assistant;

public class ST_RSA_PUBLIC_KEY {
}
