package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

import org.json.JSONObject;

/**
 * Stands in for the plex.tv sign-in the Plex login falls back to (POST /api/v2/users/signin with a
 * JSON {login, password} and an X-Plex-Client-Identifier header): the one account it was given gets
 * 201 and {authToken} with the token given (the one the Plex server stand-in accepts); a wrong user
 * name or password gets 401, a request without a client identifier 400.
 */
public final class PlexTvStub extends StubServer {
    private final String user, pass, token;

    public PlexTvStub(int port, String user, String pass, String token) throws IOException {
        super(port);
        this.user = user;
        this.pass = pass;
        this.token = token;
    }

    @Override protected void handle(HttpExchange ex) throws Exception {
        if (!"/api/v2/users/signin".equals(ex.getRequestURI().getPath()) || !"POST".equals(ex.getRequestMethod())) {
            send(ex, 404, "text/plain", new byte[0]); return;
        }
        if (ex.getRequestHeaders().getFirst("X-Plex-Client-Identifier") == null) {
            json(ex, 400, new JSONObject().put("error", "X-Plex-Client-Identifier missing")); return;
        }
        JSONObject in = new JSONObject(body(ex));
        if (!user.equalsIgnoreCase(in.optString("login")) || !pass.equals(in.optString("password"))) {
            json(ex, 401, new JSONObject().put("error", "wrong user name or password")); return;
        }
        json(ex, 201, new JSONObject().put("username", user).put("authToken", token));
    }

    /** By hand: java stubs.PlexTvStub PORT USER PASSWORD TOKEN (plain HTTP). */
    public static void main(String[] a) throws Exception {
        new PlexTvStub(Integer.parseInt(a[0]), a[1], a[2], a[3]);
        System.out.println("plex.tv sign-in stand-in on 127.0.0.1:" + a[0]);
    }
}
