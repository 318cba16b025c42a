/*
 * Host stand-in: the Android device (Robolectric) with MainActivity started on it, and the web
 * page's side of Capacitor's bridge. Messages go to the bridge's "androidBridge" JavaScript
 * interface as Capacitor's JavaScript posts them; what comes back is every
 * window.Capacitor.fromNative(...) that Capacitor evaluates in the page. Used by the start
 * command (Lanceur) and the tests.
 */
package hote;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import be.quabenor.arcolivraisons.MainActivity;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

public final class Appareil {

    private static final String DEBUT = "window.Capacitor.fromNative(";
    private static final Pattern TITRE = Pattern.compile("<title>(.*?)</title>", Pattern.DOTALL);

    private ActivityController<MainActivity> controleur;
    private int suivant;

    /** Démarre MainActivity, comme le lanceur d'Android. */
    public Appareil demarrer() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        suivant = OmbreWebView.SCRIPTS.size();
        controleur = Robolectric.buildActivity(MainActivity.class).setup();
        attendreGreffons();
        return this;
    }

    /** Démarrage à froid : l'activité est fermée puis relancée ; fichiers et préférences restent. */
    public Appareil redemarrer() {
        controleur.pause().stop().destroy();
        return demarrer();
    }

    public MainActivity activite() {
        return controleur.get();
    }

    public Bridge bridge() {
        return activite().getBridge();
    }

    /**
     * Poste un message de la page ({"callbackId","pluginId","methodName","options"}) et attend sa
     * réponse ; rend, dans l'ordre, tout ce qui est revenu à la page entre-temps, événements
     * compris. addListener n'a pas de réponse : on attend seulement que le greffon l'ait pris.
     */
    public List<JSONObject> poster(JSONObject message) throws Exception {
        if (!message.has("type")) message.put("type", "message");
        WebView webView = bridge().getWebView();
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge"))
                .postMessage(message.toString());
        String id = message.optString("callbackId");
        boolean repondra = !"addListener".equals(message.optString("methodName"));
        List<JSONObject> recus = new ArrayList<>();
        long limite = System.currentTimeMillis() + 60_000;
        attendreGreffons();
        while (true) {
            boolean repondu = false;
            for (JSONObject recu : recus()) {
                recus.add(recu);
                repondu |= id.equals(recu.optString("callbackId")) && !recu.optBoolean("save");
            }
            if (repondu || !repondra || System.currentTimeMillis() > limite) return recus;
            Thread.sleep(5);
        }
    }

    /** Laisse passer ms millisecondes à l'horloge de l'appareil ; rend ce qui est revenu à la page. */
    public List<JSONObject> attendre(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        return recus();
    }

    /** Ce qui est revenu à la page depuis la dernière fois. */
    private List<JSONObject> recus() {
        shadowOf(Looper.getMainLooper()).idle();
        List<JSONObject> recus = new ArrayList<>();
        for (; suivant < OmbreWebView.SCRIPTS.size(); suivant++) {
            JSONObject recu = lire(OmbreWebView.SCRIPTS.get(suivant));
            if (recu != null) recus.add(recu);
        }
        return recus;
    }

    /** Une mise à jour de l'APK installée par-dessus l'application (prise au prochain démarrage). */
    public void mettreAJourApk(long versionCode, String versionName) {
        PackageInfo info = shadowOf(activite().getPackageManager())
                .getInternalMutablePackageInfo(activite().getPackageName());
        info.setLongVersionCode(versionCode);
        info.versionName = versionName;
    }

    /** Le message de la page qui appelle une méthode de PlateformeMobile. */
    public static JSONObject message(String methode, JSONObject options) throws Exception {
        return new JSONObject().put("callbackId", String.valueOf(System.nanoTime()))
                .put("pluginId", "PlateformeMobile").put("methodName", methode).put("options", options);
    }

    /** Appel d'une méthode de PlateformeMobile ; rend sa réponse (success, data ou error). */
    public JSONObject appeler(String methode, JSONObject options) throws Exception {
        JSONObject message = message(methode, options);
        for (JSONObject recu : poster(message)) {
            if (message.getString("callbackId").equals(recu.optString("callbackId"))) return recu;
        }
        throw new AssertionError("pas de réponse à " + methode);
    }

    /** La page écoute un événement de PlateformeMobile ; rend les événements gardés pour elle. */
    public List<JSONObject> ecouter(String evenement) throws Exception {
        return poster(message("addListener", new JSONObject().put("eventName", evenement)));
    }

    /** Le titre de la page que le serveur local de Capacitor sert à l'adresse du WebView. */
    public String titre() throws Exception {
        // Comme le WebView, « https://localhost » est demandé en « https://localhost/ ».
        Uri lue = Uri.parse(bridge().getWebView().getUrl());
        Uri adresse = lue.getPath().isEmpty() ? lue.buildUpon().path("/").build() : lue;
        WebResourceResponse reponse = bridge().getLocalServer().shouldInterceptRequest(
                new WebResourceRequest() {
                    public Uri getUrl() { return adresse; }
                    public boolean isForMainFrame() { return true; }
                    public boolean isRedirect() { return false; }
                    public boolean hasGesture() { return false; }
                    public String getMethod() { return "GET"; }
                    public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
                });
        if (reponse == null || reponse.getData() == null) return null;
        try (InputStream page = reponse.getData()) {
            ByteArrayOutputStream octets = new ByteArrayOutputStream();
            page.transferTo(octets);
            Matcher titre = TITRE.matcher(octets.toString(StandardCharsets.UTF_8));
            return titre.find() ? titre.group(1).trim() : null;
        }
    }

    /** Attend que le fil des greffons de Capacitor ait traité ce qui lui a été confié. */
    private void attendreGreffons() {
        CountDownLatch fait = new CountDownLatch(1);
        bridge().execute(fait::countDown);
        try {
            fait.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static JSONObject lire(String script) {
        if (!script.startsWith(DEBUT)) return null;
        try {
            return new JSONObject(script.substring(DEBUT.length(), script.length() - 1));
        } catch (Exception e) {
            return null;
        }
    }

    /** Ce qu'a rendu l'appel : data si success, sinon error ({message, code}). */
    public static JSONObject donnees(JSONObject reponse) {
        return reponse.optBoolean("success") ? reponse.optJSONObject("data") : reponse.optJSONObject("error");
    }
}
