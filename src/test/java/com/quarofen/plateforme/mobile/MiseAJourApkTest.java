/*
 * Tests telechargerApk and installerApk on a started device against ServeurMiseAJour, which serves
 * copies of three test APKs. A download is kept in a .part file under files/plateforme-apk and
 * gets its final name once the SHA-256, the version and the package have been checked. Resuming
 * goes through HTTP Range requests. Installing first asks for the unknown-sources permission, then
 * opens the system installer on a content URI.
 */
package com.quarofen.plateforme.mobile;

import static hote.Appareil.donnees;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import hote.Appareil;
import hote.ServeurMiseAJour;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** telechargerApk et installerApk, contre le remplaçant du serveur de mise à jour. */
@RunWith(RobolectricTestRunner.class)
public class MiseAJourApkTest {

    /**
     * APK of version 1.1 that the tests download; the device runs versionName 1.0.
     */
    private static final File NOUVEL = new File("target/mises-a-jour/arcolivraisons-1.1.apk");

    @Rule
    public TemporaryFolder publies = new TemporaryFolder();

    private Appareil appareil;
    private ServeurMiseAJour serveur;
    private String sha;
    private File part;

    @Before
    public void demarrer() throws Exception {
        // The server serves each APK under its file name in the publish root.
        for (File apk : new File[] {NOUVEL, new File("target/apk-essais/autre-application.apk"),
                new File("target/apk-essais/meme-version.apk")}) {
            Files.copy(apk.toPath(), new File(publies.getRoot(), apk.getName()).toPath());
        }
        serveur = new ServeurMiseAJour(publies.getRoot(), 0);
        appareil = new Appareil().demarrer();
        // Computed with the same Telechargement.sha256 used by the code under test, so the digests
        // compare as equal.
        sha = Telechargement.sha256(NOUVEL);
        // Where an unfinished download of version 1.1 is kept.
        part = new File(appareil.activite().getFilesDir(),
                "plateforme-apk/be.quabenor.arcolivraisons-1.1.apk.part");
    }

    @After
    public void arreter() throws Exception {
        serveur.close();
        // Robolectric ne remet pas cette autorisation à zéro entre deux tests.
        shadowOf(appareil.activite().getPackageManager()).setCanRequestPackageInstalls(false);
    }

    private JSONObject telecharger(String url, String empreinte, String version) throws Exception {
        return donnees(appareil.appeler("telechargerApk",
                new JSONObject().put("url", url).put("sha256", empreinte).put("version", version)));
    }

    private JSONObject installer(String chemin) throws Exception {
        return donnees(appareil.appeler("installerApk", new JSONObject().put("chemin", chemin).put("sha256", sha)));
    }

    @Test
    public void telechargeLeNouvelApkAvecSaProgression() throws Exception {
        // Listens for progress before posting; poster returns everything that came back, in order.
        appareil.ecouter("progression");
        List<JSONObject> recus = appareil.poster(Appareil.message("telechargerApk", new JSONObject()
                .put("url", serveur.adresse + NOUVEL.getName()).put("sha256", sha.toUpperCase()).put("version", "1.1")));
        // The last message is the reply and the one before it is the final progress event.
        String chemin = donnees(recus.get(recus.size() - 1)).getString("chemin");
        // The finished file is the .part path without its suffix.
        assertEquals(new File(part.getParentFile(), "be.quabenor.arcolivraisons-1.1.apk").getPath(), chemin);
        assertEquals(sha, Telechargement.sha256(new File(chemin)));
        JSONObject fin = donnees(recus.get(recus.size() - 2));
        assertEquals("apk", fin.getString("quoi"));
        assertEquals(NOUVEL.length(), fin.getLong("octets"));
        assertEquals(NOUVEL.length(), fin.getLong("total"));
        // More than two messages means at least one earlier progress event.
        assertTrue(recus.size() > 2);
    }

    @Test
    public void refusDesEmpreintesVersionsEtApk() throws Exception {
        String url = serveur.adresse + NOUVEL.getName();
        assertEquals("EMPREINTE", telecharger(url, sha.replace('a', 'b'), "1.1").getString("code"));
        // A digest mismatch leaves no file behind.
        assertEquals(0, part.getParentFile().list().length);
        // Sans empreinte bien formée, aucune requête : l'adresse injoignable n'est pas essayée.
        assertEquals("EMPREINTE", telecharger("http://127.0.0.1:1/", null, "1.1").getString("code"));
        // A 65-character digest is refused before any request, just like a missing one.
        assertEquals("EMPREINTE", telecharger("http://127.0.0.1:1/", sha + "0", "1.1").getString("code"));
        // A version with a suffix is refused as a parameter error.
        assertEquals("PARAMETRE", telecharger(url, sha, "1.1-beta").getString("code"));
        File autre = new File(publies.getRoot(), "autre-application.apk");
        // The digest is right, but the package is another application's.
        JSONObject refus = telecharger(serveur.adresse + autre.getName(), Telechargement.sha256(autre), "2");
        assertEquals("APK d'une autre application (be.autre.application)", refus.getString("message"));
        File meme = new File(publies.getRoot(), "meme-version.apk");
        refus = telecharger(serveur.adresse + meme.getName(), Telechargement.sha256(meme), "1.0.1");
        assertEquals("APK pas plus récent que celui installé", refus.getString("message"));
        assertEquals("APK", refus.getString("code"));
    }

    @Test
    public void repriseParPlage() throws Exception {
        byte[] apk = Files.readAllBytes(NOUVEL.toPath());
        part.getParentFile().mkdirs();
        // Un début faux, repris et non retéléchargé, donne une autre empreinte.
        Files.write(part.toPath(), new byte[1000]);
        // A 1000-byte part of zeros is resumed as the file's start, so the assembled file has the
        // wrong digest.
        assertEquals("EMPREINTE", telecharger(serveur.adresse + NOUVEL.getName(), sha, "1.1").getString("code"));
        // With the true first 1000 bytes, resuming completes the download.
        Files.write(part.toPath(), Arrays.copyOf(apk, 1000));
        assertTrue(telecharger(serveur.adresse + NOUVEL.getName(), sha, "1.1").has("chemin"));
    }

    @Test
    public void plageQuiNeSuitPasLeFichierRecommence() throws Exception {
        byte[] apk = Files.readAllBytes(NOUVEL.toPath());
        HttpServer faux = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        faux.createContext("/", echange -> {
            boolean plage = echange.getRequestHeaders().containsKey("Range");
            // The range reply says it starts at byte 0 rather than where the 1000-byte part ends.
            // The client reports RESEAU and deletes the part; the next try downloads the whole
            // file.
            if (plage) echange.getResponseHeaders().add("Content-Range", "bytes 0-" + (apk.length - 1) + "/" + apk.length);
            echange.sendResponseHeaders(plage ? 206 : 200, apk.length);
            echange.getResponseBody().write(apk);
            echange.close();
        });
        faux.start();
        try {
            String url = "http://127.0.0.1:" + faux.getAddress().getPort() + "/apk";
            part.getParentFile().mkdirs();
            Files.write(part.toPath(), Arrays.copyOf(apk, 1000));
            assertEquals("RESEAU", telecharger(url, sha, "1.1").getString("code"));
            assertFalse(part.exists());
            assertTrue(telecharger(url, sha, "1.1").has("chemin"));
        } finally {
            faux.stop(0);
        }
    }

    @Test
    public void installationParLesReglagesPuisLInstallateur() throws Exception {
        String chemin = telecharger(serveur.adresse + NOUVEL.getName(), sha, "1.1").getString("chemin");
        // Without the install permission the answer is "autorisation", and the settings screen for
        // this package is opened.
        assertEquals("autorisation", installer(chemin).getString("etat"));
        Intent reglage = shadowOf(appareil.activite()).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, reglage.getAction());
        assertEquals("package:be.quabenor.arcolivraisons", reglage.getDataString());

        // Once the permission is granted, the installer opens on a content URI with the APK MIME
        // type and a read grant.
        shadowOf(appareil.activite().getPackageManager()).setCanRequestPackageInstalls(true);
        assertEquals("installateur", installer(chemin).getString("etat"));
        Intent installateur = shadowOf(appareil.activite()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installateur.getAction());
        assertEquals("content://be.quabenor.arcolivraisons.plateforme.mobile.fichiers/apk/"
                + "be.quabenor.arcolivraisons-1.1.apk", installateur.getDataString());
        assertEquals("application/vnd.android.package-archive", installateur.getType());
        assertTrue((installateur.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        File ailleurs = new File(appareil.activite().getFilesDir(), "plateforme-apk2/a.apk");
        ailleurs.getParentFile().mkdirs();
        Files.copy(NOUVEL.toPath(), ailleurs.toPath());
        // An APK outside plateforme-apk is refused, whether it is named directly or reached
        // through "..".
        assertEquals("APK", installer(ailleurs.getPath()).getString("code"));
        assertEquals("APK", installer(part.getParent() + "/../plateforme-apk2/a.apk").getString("code"));
        // One appended byte changes the digest; the file is refused and deleted.
        Files.write(new File(chemin).toPath(), new byte[] {1}, StandardOpenOption.APPEND);
        assertEquals("EMPREINTE", installer(chemin).getString("code"));
        assertFalse(new File(chemin).exists());
    }
}
