/*
 * The start command (host stand-in): starts MainActivity under Robolectric, the app's Android
 * host, and plays the web page's part. It reads the page's messages from the file named by
 * -Dmessages, one JSON a line ({"callbackId":"1","pluginId":"PlateformeMobile",
 * "methodName":"etat","options":{}}), posts each to the bridge and prints, in order, every
 * window.Capacitor.fromNative(...) that comes back. The line "redemarrer" is a cold start. The
 * title of the page that Capacitor serves is printed at the start and whenever it changes.
 * -Dposte=DOSSIER installs the Poste Android stand-in, set up with that folder.
 * Run by: mvn -q test -Dtest=Lanceur -Dmessages=FILE (see README.md).
 */
package hote;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Objects;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Lanceur {

    private Appareil appareil;
    private String titre;

    @Test
    public void lancer() throws Exception {
        String messages = System.getProperty("messages");
        if (messages == null) throw new IllegalArgumentException("-Dmessages=FICHIER manque");
        if (System.getProperty("poste") != null) PosteAndroid.installer(System.getProperty("poste"));
        appareil = new Appareil().demarrer();
        montrerTitre();
        for (String ligne : Files.readAllLines(Paths.get(messages))) {
            ligne = ligne.trim();
            if (ligne.isEmpty() || ligne.startsWith("#")) continue;
            System.out.println("> " + ligne);
            if (ligne.equals("redemarrer")) {
                appareil.redemarrer();
                titre = null;
            } else {
                for (JSONObject recu : appareil.poster(new JSONObject(ligne))) {
                    System.out.println("window.Capacitor.fromNative(" + recu + ")");
                }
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
