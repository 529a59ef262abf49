/* Stand-in for the app's cloud service (MobileService/*) at /cloud/ (issue 3). SKELETON: to be written. */
package standin;

class CloudService implements StandInServer.Route {
    @Override
    public StandInServer.Response handle(StandInServer.Request request) {
        return null;
    }
}
