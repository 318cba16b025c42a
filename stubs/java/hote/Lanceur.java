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
 * for the SHA-256 of a file that the server stand-in serves.
 * Run by: mvn -q test -Dtest=Lanceur -Dmessages=FILE (see README.md).
 */
package hote;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Iterator;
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
    private final Map<String, String> valeurs = new HashMap<>();

    @Test
    public void lancer() throws Exception {
        String messages = System.getProperty("messages");
        if (messages == null) throw new IllegalArgumentException("-Dmessages=FICHIER manque");
        if (System.getProperty("poste") != null) PosteAndroid.installer(System.getProperty("poste"));
        if (System.getProperty("serveur") != null) {
            ServeurMiseAJour serveur = new ServeurMiseAJour(new File(System.getProperty("serveur")),
                    Integer.parseInt(System.getProperty("port", "8765")));
            System.out.println("serveur : " + serveur.adresse);
            for (File fichier : Objects.requireNonNull(serveur.dossier.listFiles())) {
                String empreinte = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                        .digest(Files.readAllBytes(fichier.toPath())));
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
            } else if (ligne.equals("autoriser-installation")) {
                shadowOf(appareil.activite().getPackageManager()).setCanRequestPackageInstalls(true);
            } else {
                for (Map.Entry<String, String> valeur : valeurs.entrySet()) {
                    ligne = ligne.replace("${" + valeur.getKey() + "}", valeur.getValue());
                }
                for (JSONObject recu : appareil.poster(new JSONObject(ligne))) {
                    System.out.println("window.Capacitor.fromNative(" + recu + ")");
                    JSONObject donnees = recu.optJSONObject("data");
                    if (donnees == null) continue;
                    for (Iterator<String> cles = donnees.keys(); cles.hasNext(); ) {
                        String cle = cles.next();
                        if (donnees.get(cle) instanceof String) valeurs.put(cle, donnees.getString(cle));
                    }
                }
            }
            for (Intent i; (i = shadowOf(appareil.activite()).getNextStartedActivity()) != null; ) {
                System.out.println("activité démarrée : action " + i.getAction() + ", data " + i.getData()
                        + ", type " + i.getType() + ", flags 0x" + Integer.toHexString(i.getFlags()));
            }
            montrerTitre();
        }
    }

    private void montrerTitre() throws Exception {
        String actuel = appareil.titre();
        if (!Objects.equals(actuel, titre)) System.out.println("page : " + actuel);
        titre = actuel;
    }
}
