/* Stand-in for the library's backend: sessions, events, tracking id, device, feed, tags, split test, interstitial content (issue 5). SKELETON: to be written. */
package standin;

class LibraryBackend implements StandInServer.Route {
    @Override
    public StandInServer.Response handle(StandInServer.Request request) {
        return null;
    }
}
