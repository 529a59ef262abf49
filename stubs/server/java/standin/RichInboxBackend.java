/* Stand-in for the library's rich inbox at /rims/ (issue 8). SKELETON: to be written. */
package standin;

class RichInboxBackend implements StandInServer.Route {
    @Override
    public StandInServer.Response handle(StandInServer.Request request) {
        return null;
    }
}
