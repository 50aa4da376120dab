package app.webbridge;

/**
 * What HaWebViewClient.setOnErrorListener takes; the client keeps no listener and calls none.
 */
public interface ErrorListener {
}
