// Stand-in for the companion object of Huawei's push message service, which no registry serves.
package pushsupport;

public final class HmsMessageServiceCompanion {
}
