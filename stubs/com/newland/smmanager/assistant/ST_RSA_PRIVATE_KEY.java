// Stand-in for the security manager's RSA private key struct (a type only here).
package com.newland.smmanager.assistant;

public class ST_RSA_PRIVATE_KEY {
}
