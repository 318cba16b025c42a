/*
 * Drives the signed web-interface update through a started device. ServeurMiseAJour publishes a
 * folder, and preparerInterface downloads and checks it, then unpacks it under
 * files/plateforme-interface/<version>. appliquerInterface switches to it at once or at the next
 * start, and "pret" must then confirm it, or the previous interface returns and the version is
 * refused. The title of the page served, read through appareil.titre(), shows which interface is
 * live. Every test gets a fresh server on a temporary folder and a freshly started device.
 */
package com.quarofen.plateforme.mobile;

import static hote.Appareil.donnees;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import hote.Appareil;
import hote.ServeurMiseAJour;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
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

/** Mise à jour signée de l'interface : préparer, appliquer à l'essai, confirmer, revenir. */
@RunWith(RobolectricTestRunner.class)
public class InterfaceTest {

    /**
     * Title of the interface built into the APK; seeing it means no downloaded interface is being
     * served.
     */
    private static final String APK = "ARCO Livraisons : interface de l'APK";

    /**
     * Holds the server's publish root and every folder made by web(); all of it is deleted after
     * each test.
     */
    @Rule
    public TemporaryFolder dossiers = new TemporaryFolder();

    private Appareil appareil;
    private ServeurMiseAJour serveur;

    @Before
    public void demarrer() throws Exception {
        serveur = new ServeurMiseAJour(dossiers.newFolder(), 0);
        appareil = new Appareil().demarrer();
    }

    @After
    public void arreter() throws Exception {
        serveur.close();
    }

    /**
     * Builds a minimal site whose title carries the version, e.g. web("1.0.1") serves
     * "<title>Interface 1.0.1</title>". It also holds js/app.js, so the package includes a
     * subfolder.
     */
    private File web(String version) throws Exception {
        File web = dossiers.newFolder();
        Files.writeString(new File(web, "index.html").toPath(), "<title>Interface " + version + "</title>");
        new File(web, "js").mkdir();
        Files.writeString(new File(web, "js/app.js").toPath(), "// " + version);
        return web;
    }

    private JSONObject appeler(String methode, String options) throws Exception {
        return appareil.appeler(methode, new JSONObject(options));
    }

    private JSONObject preparer(String version) throws Exception {
        return preparer(serveur.publier(web(version), version), version);
    }

    private JSONObject preparer(JSONObject publie, String version) throws Exception {
        // The requested version is added to what the server returned, so a test can ask for a
        // version other than the published one. The result is data on success or the error object,
        // through donnees.
        return donnees(appareil.appeler("preparerInterface", publie.put("version", version)));
    }

    /**
     * With maintenant false, the switch waits for the next start.
     */
    private void appliquer(String version, boolean maintenant) throws Exception {
        assertEquals(version, preparer(version).getString("version"));
        assertTrue(appeler("appliquerInterface", "{\"maintenant\":" + maintenant + "}").getBoolean("success"));
    }

    private JSONObject etat() throws Exception {
        return donnees(appeler("etat", "{}"));
    }

    private File interfaces() {
        return new File(appareil.activite().getFilesDir(), "plateforme-interface");
    }

    /**
     * Sorted because File.list gives no fixed order.
     */
    private List<String> dossiersInterfaces() {
        List<String> noms = Arrays.asList(interfaces().list());
        noms.sort(null);
        return noms;
    }

    @Test
    public void prepareeAppliqueeALEssaiPuisConfirmee() throws Exception {
        assertEquals("1.0.1", preparer("1.0.1").getString("version"));
        File prete = new File(interfaces(), "1.0.1");
        assertTrue(new File(prete, "js/app.js").isFile());
        // The prepared folder also holds cordova.js and cordova_plugins.js, which the published
        // site did not contain.
        assertTrue(new File(prete, "cordova.js").isFile() && new File(prete, "cordova_plugins.js").isFile());
        assertEquals("1.0.1", etat().getString("interfacePrete"));
        assertTrue(appeler("appliquerInterface", "{\"maintenant\":true}").getBoolean("success"));
        assertEquals("Interface 1.0.1", appareil.titre());
        assertTrue(etat().getBoolean("interfaceEnEssai"));
        // Confirms 1.0.1. Then 1.0.2 is applied and confirmed, while 1.0.3 is only prepared.
        appeler("pret", "{}");
        appliquer("1.0.2", true);
        preparer("1.0.3");
        appeler("pret", "{}");
        JSONObject etat = etat();
        assertEquals("1.0.2", etat.getString("interfaceVersion"));
        assertFalse(etat.getBoolean("interfaceEnEssai"));
        // Only the live and the prepared folders remain; the 1.0.1 folder is gone once it is
        // superseded.
        assertEquals(Arrays.asList("1.0.2", "1.0.3"), dossiersInterfaces());
        // A full minute of device time brings no rollback event, since 1.0.2 was confirmed.
        assertTrue(appareil.attendre(60_000).isEmpty());
        appareil.redemarrer();
        assertEquals("Interface 1.0.2", appareil.titre());
    }

    @Test
    public void sansPretATempsLaPrecedenteRevientEtLaVersionEstRefusee() throws Exception {
        // Listens first, so the rollback event reaches the page.
        appareil.ecouter("interfaceRetablie");
        appliquer("1.0.1", true);
        appeler("pret", "{}");
        appliquer("1.0.2", true);
        // Nothing arrives within 19 s, and the event comes in the next second, so the deadline is
        // 19 000 + 1 000 = 20 000 ms.
        assertTrue(appareil.attendre(19_000).isEmpty());
        JSONObject evenement = donnees(appareil.attendre(1_000).get(0));
        assertEquals("1.0.2", evenement.getString("version"));
        assertEquals("pas prête après 20 s", evenement.getString("motif"));
        assertEquals("Interface 1.0.1", appareil.titre());
        assertEquals("[\"1.0.2\"]", etat().getJSONArray("refusees").toString());
        assertFalse(new File(interfaces(), "1.0.2").exists());
        // A refused version is also turned away if it is offered again.
        assertEquals("interface 1.0.2 écartée : elle n'a pas démarré sur ce téléphone",
                preparer("1.0.2").getString("message"));
    }

    @Test
    public void appliqueeAuDemarrageSuivantPuisRetireeAuTroisieme() throws Exception {
        // Applied for the next start, so the APK interface stays until the restart.
        appliquer("1.0.1", false);
        assertEquals(APK, appareil.titre());
        appareil.redemarrer();
        assertEquals("Interface 1.0.1", appareil.titre());
        appareil.redemarrer();
        assertEquals("Interface 1.0.1", appareil.titre());
        // Two starts without pret are allowed; at the third start the APK interface is back.
        appareil.redemarrer();
        assertEquals(APK, appareil.titre());
        // L'événement, envoyé avant que la page n'écoute, lui est gardé.
        List<JSONObject> recus = appareil.ecouter("interfaceRetablie");
        assertEquals("pas prête après 2 démarrages", donnees(recus.get(0)).getString("motif"));
        assertEquals("1.0.1", donnees(recus.get(0)).getString("version"));
    }

    @Test
    public void dossierDisparuPuisNouvelApk() throws Exception {
        appliquer("1.0.1", true);
        appeler("pret", "{}");
        // Paths sorted in reverse put each child before its parent, so every folder is empty when
        // it is deleted.
        Files.walk(new File(interfaces(), "1.0.1").toPath()).sorted((a, b) -> b.compareTo(a))
                .forEach(f -> f.toFile().delete());
        // With its folder gone, the live interface is dropped at start and its version is cleared.
        appareil.redemarrer();
        assertEquals(APK, appareil.titre());
        assertTrue(etat().isNull("interfaceVersion"));

        appliquer("1.0.2", true);
        // A newer APK version found at the next start drops the downloaded interface, even one
        // still on trial, and removes the whole folder.
        appareil.mettreAJourApk(2, "1.1");
        appareil.redemarrer();
        assertEquals(APK, appareil.titre());
        JSONObject etat = etat();
        assertTrue(etat.isNull("interfaceVersion"));
        assertFalse(etat.getBoolean("interfaceEnEssai"));
        assertFalse(interfaces().exists());
    }

    @Test
    public void retourALInterfaceDeLApk() throws Exception {
        appliquer("1.0.1", true);
        preparer("1.0.2");
        // Going back to the APK interface discards both the live and the prepared versions. Later
        // waiting brings no rollback event, and the refused list stays empty.
        appeler("revenirInterfaceApk", "{}");
        assertEquals(APK, appareil.titre());
        assertFalse(interfaces().exists());
        assertTrue(appareil.attendre(60_000).isEmpty());
        JSONObject etat = etat();
        assertFalse(etat.getBoolean("interfaceEnEssai"));
        assertTrue(etat.isNull("interfacePrete"));
        assertEquals(0, etat.getJSONArray("refusees").length());
    }

    @Test
    public void refus() throws Exception {
        File web = web("1.0.1");
        KeyPair autre = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        // Each case publishes a package broken in one way and returns the error message.
        assertEquals("paquet signé par une autre clé que celle de l'application : refusé",
                refus(web, serveur.manifeste(web, "1.0.1"), autre, "1.0.1"));
        assertEquals("signature fausse : paquet refusé", refus(web, serveur.manifeste(web, "1.0.1"),
                new KeyPair(ServeurMiseAJour.CLE.getPublic(), autre.getPrivate()), "1.0.1"));
        assertEquals("interface non préparée : manifeste d'une autre application (autre-site)",
                refus(web, serveur.manifeste(web, "1.0.1").put("site", "autre-site"), ServeurMiseAJour.CLE, "1.0.1"));
        assertEquals("le manifeste signé porte la version 1.0.1, pas 1.0.4", refus(web, "1.0.1", "1.0.4"));
        // The APK's own interface counts as the running version, 1.0, so 1.0 is not newer.
        assertEquals("interface 1.0 pas plus récente que celle qui tourne (1.0)", refus(web, "1.0", "1.0"));
        // Asks for versionCode 2 while the installed APK has versionCode 1.
        assertEquals("interface 1.0.1 : elle demande un APK plus récent (versionCode 2)", refus(web,
                serveur.manifeste(web, "1.0.1").put("versionCodeMin", 2), ServeurMiseAJour.CLE, "1.0.1"));
        // The published archive digest is replaced by 64 zeros, so it no longer matches the
        // downloaded archive.
        JSONObject publie = serveur.publier(web, "1.0.1").put("sha256", "0".repeat(64));
        assertEquals("empreinte de l'archive différente de celle publiée : refusé",
                preparer(publie, "1.0.1").getString("message"));

        JSONObject manifeste = serveur.manifeste(web, "1.0.1");
        // Removing entry 1 leaves a file in the archive that the manifest does not list.
        manifeste.getJSONArray("fichiers").remove(1);
        assertEquals("paquet refusé : archive : un fichier hors du manifeste",
                refus(web, manifeste, ServeurMiseAJour.CLE, "1.0.1"));
        manifeste = serveur.manifeste(web, "1.0.1");
        manifeste.getJSONArray("fichiers").getJSONObject(1).put("taille", 99);
        assertEquals("paquet refusé : archive : un fichier ne correspond pas au manifeste (SHA-256 ou taille)",
                refus(web, manifeste, ServeurMiseAJour.CLE, "1.0.1"));
        manifeste = serveur.manifeste(web, "1.0.1");
        manifeste.getJSONArray("fichiers").put(new JSONObject().put("chemin", "absent.js")
                .put("sha256", "0".repeat(64)).put("taille", 1));
        assertEquals("paquet refusé : archive : un fichier du manifeste manque",
                refus(web, manifeste, ServeurMiseAJour.CLE, "1.0.1"));
        // No refused case left a folder, and a genuine package prepares afterwards.
        assertFalse(new File(interfaces(), "1.0.1").exists());
        assertEquals("1.0.1", preparer(serveur.publier(web, "1.0.1"), "1.0.1").getString("version"));
    }

    private String refus(File web, String publiee, String demandee) throws Exception {
        return preparer(serveur.publier(web, publiee), demandee).getString("message");
    }

    private String refus(File web, JSONObject manifeste, KeyPair cle, String version) throws Exception {
        return preparer(serveur.publier(web, manifeste, cle), version).getString("message");
    }
}
