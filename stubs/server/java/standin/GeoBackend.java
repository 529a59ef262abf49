/* Stand-in for the library's geo session at /geodata/ (issue 7). SKELETON: to be written. */
package standin;

class GeoBackend implements StandInServer.Route {
    @Override
    public StandInServer.Response handle(StandInServer.Request request) {
        return null;
    }
}
