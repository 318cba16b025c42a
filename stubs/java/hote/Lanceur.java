/*
 * The start command (host stand-in): starts MainActivity under Robolectric, the app's Android
 * host, and plays the web page's part. It reads the page's messages from the file named by
 * -Dmessages, one JSON a line ({"callbackId":"1","pluginId":"PlateformeMobile",
 * "methodName":"etat","options":{}}), posts each to the bridge and prints, in order, every
 * window.Capacitor.fromNative(...) that comes back. The line "redemarrer" is a cold start. The
 * title of the page that Capacitor serves is printed at the start and whenever it changes.
 * -Dposte=DOSSIER installs the Poste Android stand-in, set up with that folder. -Dserveur=FOLDER
 * starts the update-server stand-in over that folder, on 127.0.0.1 at -Dport (8765 by default),
 * and prints its address with each file's SHA-256. The line "autoriser-installation" stands for
 * the user allowing this app to install unknown apps; each activity that the app starts (the
 * settings screen, the system installer) is printed. As the page would, a message may reuse a
 * value from an earlier answer: ${chemin} stands for the last "chemin" answered; ${FILE} stands
 * for the SHA-256 of a file that the server stand-in serves. "publier FOLDER VERSION" publishes
 * an interface release of that folder on the server stand-in and prints its three URLs and the
 * archive's SHA-256 (${archive}, ${manifeste}, ${signature}, ${sha256}); "attendre MS" lets that
 * much time pass on the device's clock; "version-apk CODE NAME" installs an APK update over the
 * app, taken at the next "redemarrer".
 * Run by: mvn -q test -Dtest=Lanceur -Dmessages=FILE (see README.md).
 */
package hote;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Lanceur {

    private Appareil appareil;
    private String titre;
    private ServeurMiseAJour serveur;
    private final Map<String, String> valeurs = new HashMap<>();

    @Test
    public void lancer() throws Exception {
        String messages = System.getProperty("messages");
        if (messages == null) throw new IllegalArgumentException("-Dmessages=FICHIER manque");
        if (System.getProperty("poste") != null) PosteAndroid.installer(System.getProperty("poste"));
        if (System.getProperty("serveur") != null) {
            File dossier = new File(System.getProperty("serveur"));
            dossier.mkdirs();
            serveur = new ServeurMiseAJour(dossier, Integer.parseInt(System.getProperty("port", "8765")));
            System.out.println("serveur : " + serveur.adresse);
            for (File fichier : Objects.requireNonNull(serveur.dossier.listFiles())) {
                String empreinte = ServeurMiseAJour.sha256(Files.readAllBytes(fichier.toPath()));
                System.out.println("  " + fichier.getName() + " sha256 " + empreinte);
                valeurs.put(fichier.getName(), empreinte);
            }
        }
        appareil = new Appareil().demarrer();
        montrerTitre();
        for (String ligne : Files.readAllLines(Paths.get(messages))) {
            ligne = ligne.trim();
            if (ligne.isEmpty() || ligne.startsWith("#")) continue;
            System.out.println("> " + ligne);
            if (ligne.equals("redemarrer")) {
                appareil.redemarrer();
                titre = null;
            } else if (ligne.startsWith("publier ")) {
                String[] mots = ligne.split("\\s+");
                JSONObject publie = serveur.publier(new File(mots[1]), mots[2]);
                for (String cle : new String[] {"archive", "manifeste", "signature", "sha256"}) {
                    System.out.println("  " + cle + " " + publie.getString(cle));
                    valeurs.put(cle, publie.getString(cle));
                }
            } else if (ligne.startsWith("attendre ")) {
                imprimer(appareil.attendre(Long.parseLong(ligne.substring(9).trim())));
            } else if (ligne.startsWith("version-apk ")) {
                String[] mots = ligne.split("\\s+");
                appareil.mettreAJourApk(Long.parseLong(mots[1]), mots[2]);
            } else if (ligne.equals("autoriser-installation")) {
                shadowOf(appareil.activite().getPackageManager()).setCanRequestPackageInstalls(true);
            } else {
                for (Map.Entry<String, String> valeur : valeurs.entrySet()) {
                    ligne = ligne.replace("${" + valeur.getKey() + "}", valeur.getValue());
                }
                imprimer(appareil.poster(new JSONObject(ligne)));
            }
            for (Intent i; (i = shadowOf(appareil.activite()).getNextStartedActivity()) != null; ) {
                System.out.println("activité démarrée : action " + i.getAction() + ", data " + i.getData()
                        + ", type " + i.getType() + ", flags 0x" + Integer.toHexString(i.getFlags()));
            }
            montrerTitre();
        }
    }

    private void imprimer(List<JSONObject> recus) throws Exception {
        for (JSONObject recu : recus) {
            System.out.println("window.Capacitor.fromNative(" + recu + ")");
            JSONObject donnees = recu.optJSONObject("data");
            if (donnees == null) continue;
            for (Iterator<String> cles = donnees.keys(); cles.hasNext(); ) {
                String cle = cles.next();
                if (donnees.get(cle) instanceof String) valeurs.put(cle, donnees.getString(cle));
            }
        }
    }

    private void montrerTitre() throws Exception {
        String actuel = appareil.titre();
        if (!Objects.equals(actuel, titre)) System.out.println("page : " + actuel);
        titre = actuel;
    }
}
