/*
 * Stand-in for the update server: a static file host that serves a folder's files over HTTP on
 * 127.0.0.1, with byte ranges (206 and Content-Range) so that a download resumes. Jetty's
 * ResourceHandler does the serving. It also publishes web interface releases the way the app
 * reads them: a zip archive of a folder, a manifest JSON and a signature JSON, signed with the
 * server's Ed25519 key pair (made for this repository; its public half is cleInterface in
 * capacitor.config.json, the private half stays here).
 */
package hote;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.jetty.http.content.HttpContent;
import org.eclipse.jetty.http.content.ResourceHttpContentFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.util.resource.ResourceFactory;
import org.json.JSONArray;
import org.json.JSONObject;

public final class ServeurMiseAJour implements AutoCloseable {

    /** Le site des interfaces publiées : l'« application » de capacitor.config.json. */
    public static final String SITE = "arco-livraisons";
    /** L'en-tête X.509 d'une clé publique Ed25519 brute. */
    private static final byte[] X509 = Base64.getDecoder().decode("MCowBQYDK2VwAyEA");
    /** La paire de clés du serveur : publique brute (Base64, 32 octets), privée en PKCS#8. */
    public static final KeyPair CLE = paire("8KKSTQRJdmkdcJGSCNVu5oNscNafKpy6AvOfeI9tXyc=",
            "MC4CAQAwBQYDK2VwBCIEIFStwHutCuTW23O4Bhw7jtAz26qCbXaB8swRxIDddPlU");

    private final Server serveur;
    /** http://127.0.0.1:port/ */
    public final String adresse;
    public final File dossier;

    /** Sert dossier sur 127.0.0.1:port (0 : un port libre). */
    public ServeurMiseAJour(File dossier, int port) throws Exception {
        this.dossier = dossier;
        serveur = new Server(new InetSocketAddress("127.0.0.1", port));
        ResourceHandler fichiers = new ResourceHandler() {
            @Override
            protected HttpContent.Factory newHttpContentFactory() {
                // Sans cache : une publication récrit des fichiers sous le même nom.
                return new ResourceHttpContentFactory(getBaseResource(), getMimeTypes());
            }
        };
        fichiers.setBaseResource(ResourceFactory.of(serveur).newResource(dossier.toPath()));
        fichiers.setDirAllowed(false);
        serveur.setHandler(fichiers);
        serveur.start();
        adresse = "http://127.0.0.1:" + ((ServerConnector) serveur.getConnectors()[0]).getLocalPort() + "/";
    }

    @Override
    public void close() throws Exception {
        serveur.stop();
    }

    /** Le manifeste d'une version des fichiers de web : chemin, SHA-256 et taille de chacun. */
    public JSONObject manifeste(File web, String version) throws Exception {
        JSONArray fichiers = new JSONArray();
        for (String chemin : chemins(web)) {
            byte[] octets = Files.readAllBytes(new File(web, chemin).toPath());
            fichiers.put(new JSONObject().put("chemin", chemin).put("sha256", sha256(octets))
                    .put("taille", octets.length));
        }
        return new JSONObject().put("format", 1).put("programme", "index.html").put("site", SITE)
                .put("version", version).put("fichiers", fichiers);
    }

    public JSONObject publier(File web, String version) throws Exception {
        return publier(web, manifeste(web, version), CLE);
    }

    /**
     * Publie l'archive des fichiers de web, le manifeste et sa signature par cle ; rend les
     * adresses des trois (archive, manifeste, signature) et l'empreinte de l'archive (sha256).
     */
    public JSONObject publier(File web, JSONObject manifeste, KeyPair cle) throws Exception {
        String nom = "interface-" + manifeste.getString("version");
        File archive = new File(dossier, nom + ".zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(archive))) {
            for (String chemin : chemins(web)) {
                zip.putNextEntry(new ZipEntry(chemin));
                Files.copy(new File(web, chemin).toPath(), zip);
                zip.closeEntry();
            }
        }
        byte[] octets = manifeste.toString().getBytes(UTF_8);
        Files.write(new File(dossier, nom + ".manifeste.json").toPath(), octets);
        Signature signature = Signature.getInstance("Ed25519");
        signature.initSign(cle.getPrivate());
        signature.update("hyperion-release-v1\n".getBytes(UTF_8));
        signature.update(octets);
        byte[] publique = cle.getPublic().getEncoded();
        String idCle = sha256(Arrays.copyOfRange(publique, X509.length, publique.length)).substring(0, 16);
        Files.write(new File(dossier, nom + ".signature.json").toPath(), new JSONObject()
                .put("cle", idCle).put("signature", Base64.getEncoder().encodeToString(signature.sign()))
                .toString().getBytes(UTF_8));
        return new JSONObject().put("archive", adresse + nom + ".zip")
                .put("manifeste", adresse + nom + ".manifeste.json")
                .put("signature", adresse + nom + ".signature.json")
                .put("sha256", sha256(Files.readAllBytes(archive.toPath())));
    }

    private static List<String> chemins(File web) throws Exception {
        Path racine = web.toPath();
        try (Stream<Path> fichiers = Files.walk(racine)) {
            return fichiers.filter(Files::isRegularFile)
                    .map(f -> racine.relativize(f).toString().replace(File.separatorChar, '/'))
                    .sorted().collect(Collectors.toList());
        }
    }

    static String sha256(byte[] octets) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(octets));
    }

    private static KeyPair paire(String publique, String privee) {
        try {
            byte[] brute = Base64.getDecoder().decode(publique);
            byte[] x509 = Arrays.copyOf(X509, X509.length + brute.length);
            System.arraycopy(brute, 0, x509, X509.length, brute.length);
            KeyFactory usine = KeyFactory.getInstance("Ed25519");
            return new KeyPair(usine.generatePublic(new X509EncodedKeySpec(x509)),
                    usine.generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(privee))));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
