package unnamed;

/**
 * A kind of licence that ServerBootstrap.verifyLicense accepts with the detailed banner when its
 * state is not 0. Nothing in this server creates one: the server licence is a VersionInfoProvider.
 */
public class ServerSettings extends LicenseFileWriter {
}
