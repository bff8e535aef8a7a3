// Stand-in for the device firmware's APN entry (a type only here).
package android.newland.telephony;

public class ApnEntity {
}
