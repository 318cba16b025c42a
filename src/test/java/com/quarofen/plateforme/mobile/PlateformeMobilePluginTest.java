/*
 * Calls the PlateformeMobile plugin's methods through the device's bridge, the way the page does.
 * The tests cover its registration, the state it reports, the stored server address, the
 * installation identifier, the dossier request and the stopping of its threads on restart. Every
 * test starts a fresh device.
 */
package com.quarofen.plateforme.mobile;

import static hote.Appareil.donnees;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.pm.ApplicationInfo;

import hote.Appareil;
import hote.PosteAndroid;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Les métiers du greffon, appelés comme la page les appelle, dans l'application démarrée. */
@RunWith(RobolectricTestRunner.class)
public class PlateformeMobilePluginTest {

    private Appareil appareil;

    @Before
    public void demarrer() {
        appareil = new Appareil().demarrer();
    }

    private JSONObject appeler(String methode, String options) throws Exception {
        return appareil.appeler(methode, new JSONObject(options));
    }

    @Test
    public void demarreAvecLeGreffonEtLInterfaceEmbarquee() throws Exception {
        // The plugin is registered under the id "PlateformeMobile".
        assertTrue(appareil.bridge().getPlugin("PlateformeMobile").getInstance()
                instanceof PlateformeMobilePlugin);
        assertEquals("ARCO Livraisons : interface de l'APK", appareil.titre());
    }

    @Test
    public void etatRepondDeLApplicationDemarree() throws Exception {
        JSONObject etat = donnees(appeler("etat", "{}"));
        assertEquals("be.quabenor.arcolivraisons", etat.getString("appId"));
        assertEquals("arco-livraisons", etat.getString("application"));
        // On a fresh start, versionCode 1 and versionName "1.0" come from the installed package;
        // no downloaded interface is active and installing is not allowed.
        assertEquals(1, etat.getLong("versionCode"));
        assertEquals("1.0", etat.getString("versionName"));
        assertTrue(etat.isNull("interfaceVersion"));
        assertFalse(etat.getBoolean("interfaceEnEssai"));
        assertEquals("b2c1de4a9e1c8e1a", etat.getString("cleInterface"));
        assertEquals("android", etat.getString("verification"));
        assertFalse(etat.getBoolean("installationAutorisee"));
    }

    @Test
    public void adresseGardeeRefuseeOuEffacee() throws Exception {
        // Surrounding spaces are trimmed before the address is stored.
        appeler("ecrireAdresse", "{\"adresse\":\" https://exemple.test/ \"}");
        assertEquals("https://exemple.test/", donnees(appeler("lireAdresse", "{}")).getString("adresse"));
        assertEquals("ADRESSE", donnees(appeler("ecrireAdresse", "{\"adresse\":\"ftp://x\"}")).getString("code"));
        // http : seulement dans un build debuggable (celui que lance Robolectric).
        assertTrue(appeler("ecrireAdresse", "{\"adresse\":\"http://exemple.test\"}").getBoolean("success"));
        ApplicationInfo info = appareil.activite().getApplicationInfo();
        // Clearing the debuggable flag makes http refused, and the address already stored is kept.
        info.flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        assertEquals("ADRESSE", donnees(appeler("ecrireAdresse", "{\"adresse\":\"http://autre.test\"}")).getString("code"));
        assertEquals("http://exemple.test", donnees(appeler("lireAdresse", "{}")).getString("adresse"));
        // A blank address clears the stored one.
        appeler("ecrireAdresse", "{\"adresse\":\"  \"}");
        assertTrue(donnees(appeler("lireAdresse", "{}")).isNull("adresse"));
    }

    @Test
    public void identifiantStableEtRetireSIlEstAbime() throws Exception {
        String id = donnees(appeler("identifiantInstallation", "{}")).getString("identifiant");
        assertEquals(id, donnees(appeler("identifiantInstallation", "{}")).getString("identifiant"));
        appareil.redemarrer();
        // The identifier survives a restart because it is kept in a file.
        assertEquals(id, donnees(appeler("identifiantInstallation", "{}")).getString("identifiant"));
        File fichier = new File(appareil.activite().getNoBackupFilesDir(), "plateforme-mobile-installation");
        // A damaged file is replaced by a new identifier of 36 lowercase hex digits and hyphens.
        Files.writeString(fichier.toPath(), "<pas un identifiant>");
        String nouveau = donnees(appeler("identifiantInstallation", "{}")).getString("identifiant");
        assertNotEquals(id, nouveau);
        assertTrue(nouveau.matches("[0-9a-f-]{36}"));
    }

    @Test
    public void dossierDemandeAuPoste() throws Exception {
        PosteAndroid.installer("D-042");
        assertEquals("D-042", donnees(appeler("demanderAuPoste", "{}")).getString("dossier"));
    }

    @Test
    public void fermetureArreteLesFilsDuGreffon() throws Exception {
        // Snapshot of the threads before the calls, so the threads they start can be singled out.
        Set<Thread> avant = Thread.getAllStackTraces().keySet();
        appeler("demanderAuPoste", "{}");
        // The bad input still makes the call start work on the plugin's threads.
        appeler("installerApk", "{\"chemin\":\"absent.apk\",\"sha256\":\"0\"}");
        Set<Thread> fils = new HashSet<>(Thread.getAllStackTraces().keySet());
        fils.removeAll(avant);
        assertFalse(fils.isEmpty());
        // Closing the activity must end every new thread within 5 s of its join.
        appareil.redemarrer();
        for (Thread fil : fils) {
            fil.join(5_000);
            assertFalse(fil.getName(), fil.isAlive());
        }
    }
}
