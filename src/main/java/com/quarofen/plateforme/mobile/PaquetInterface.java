/*
 * Validates an interface update in two steps. lire parses a JSON manifest and rejects it unless it
 * declares format 1, the program index.html, the expected site and a dotted version. It also needs
 * a non-empty list of uniquely named files, each with a SHA-256 and a positive size. extraire then
 * unpacks a zip archive into a folder, accepting only entries the manifest lists, counting and
 * hashing the bytes of each one as it writes them, and failing if a size or digest differs or a
 * listed file is missing. Every rejection is an IOException with a short French message, and
 * extraire needs the Manifeste that lire returned.
 */
package com.quarofen.plateforme.mobile;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PaquetInterface {

    static final class Fichier {

        /**
         * Relative path exactly as written in the manifest; it is both the key in
         * Manifeste.fichiers and the zip entry name extraire looks for.
         */
        final String chemin;

        /**
         * Expected digest, 64 lowercase hex digits.
         */
        final String sha256;

        /**
         * Exact byte count; lire only accepts values above zero.
         */
        final long taille;

        Fichier(String chemin, String sha256, long taille) {
            this.chemin = chemin;
            this.sha256 = sha256;
            this.taille = taille;
        }
    }

    static final class Manifeste {

        String site;

        String version;

        // Code de version minimal demandé ; 0 sans minimum.
        long versionCodeMin;

        /**
         * Keyed by exact path in manifest order; after lire it always contains index.html.
         */
        final Map<String, Fichier> fichiers = new LinkedHashMap<>();
    }

    // De un à quatre nombres séparés par des points : « 1.0.0 ».
    static final Pattern VERSION = Pattern.compile("^\\d+(\\.\\d+){0,3}$");

    /**
     * Only lowercase hex passes, so digests can be compared as plain strings.
     */
    private static final Pattern SHA = Pattern.compile("^[0-9a-f]{64}$");

    private PaquetInterface() {}

    // Lit le manifeste ; lève une IOException brève en cas de doute. `dossierAttendu` est le
    // site attendu : le manifeste d'une autre application est refusé net.
    static Manifeste lire(byte[] octets, String dossierAttendu) throws IOException {
        try {
            JSONObject racine = new JSONObject(new String(octets, StandardCharsets.UTF_8));
            Manifeste manifeste = new Manifeste();
            // optInt yields 0 when format is missing, so a manifest without it is refused.
            if (racine.optInt("format", 0) != 1) {
                throw new IOException("manifeste : format inconnu");
            }
            // Le verrou principal : c'est l'index d'une interface qui ouvre le paquet.
            if (!"index.html".equals(racine.optString("programme"))) {
                throw new IOException("manifeste : ce n'est pas une interface (programme ≠ index.html)");
            }
            manifeste.site = racine.optString("site");
            // optString gives "" for a missing site, which never equals the non-empty expected
            // site.
            if (dossierAttendu == null || dossierAttendu.isEmpty() || !dossierAttendu.equals(manifeste.site)) {
                throw new IOException("manifeste d'une autre application (" + manifeste.site + ")");
            }
            manifeste.version = racine.optString("version");
            if (!VERSION.matcher(manifeste.version).matches()) {
                throw new IOException("manifeste : version illisible");
            }
            // An absent value means no minimum; a negative one is rejected rather than read as 0.
            manifeste.versionCodeMin = racine.optLong("versionCodeMin", 0L);
            if (manifeste.versionCodeMin < 0) {
                throw new IOException("manifeste : versionCodeMin négatif");
            }
            JSONArray liste = racine.optJSONArray("fichiers");
            if (liste == null || liste.length() == 0) {
                throw new IOException("manifeste sans fichier");
            }
            Set<String> vus = new HashSet<>();
            for (int i = 0; i < liste.length(); i++) {
                // A non-object element makes getJSONObject throw JSONException, which ends as
                // "manifeste illisible".
                JSONObject entree = liste.getJSONObject(i);
                String chemin = entree.optString("chemin");
                String sha256 = entree.optString("sha256");
                // The default of -1 marks a missing size and is caught by the taille <= 0 test
                // below.
                long taille = entree.optLong("taille", -1);
                if (!cheminValide(chemin)) {
                    throw new IOException("manifeste : chemin refusé");
                }
                // Deux noms ne diffèrent pas que par la casse : sur un système de fichiers
                // insensible à la casse, ils iraient sur le même fichier.
                if (!vus.add(chemin.toLowerCase(Locale.ROOT))) {
                    throw new IOException("manifeste : fichier en double");
                }
                if (!SHA.matcher(sha256).matches() || taille <= 0) {
                    throw new IOException("manifeste : fichier sans SHA-256 ou taille");
                }
                manifeste.fichiers.put(chemin, new Fichier(chemin, sha256, taille));
            }
            // Checked by exact, case-sensitive key, so a lone "INDEX.html" does not satisfy it.
            if (!manifeste.fichiers.containsKey("index.html")) {
                throw new IOException("manifeste : index.html absent");
            }
            return manifeste;
        } catch (JSONException defaut) {
            throw new IOException("manifeste illisible");
        }
    }

    // Un chemin relatif « / », sans remontée, sans « \ » ni « : », sans caractère de contrôle.
    static boolean cheminValide(String chemin) {
        // Examples: "css/site.css" passes; "/a", "a\b", "c:x", "a//b", "a/./b" and "a/" fail, as
        // does any path over 512 characters.
        if (chemin == null || chemin.isEmpty() || chemin.length() > 512) return false;
        if (chemin.startsWith("/") || chemin.indexOf('\\') >= 0 || chemin.indexOf(':') >= 0) return false;
        for (int i = 0; i < chemin.length(); i++) {
            if (chemin.charAt(i) < 0x20) return false;
        }
        // The -1 limit keeps trailing empty segments, which is what rejects a final "/".
        for (String segment : chemin.split("/", -1)) {
            if (segment.isEmpty() || segment.equals(".") || segment.equals("..")) return false;
        }
        return true;
    }

    // Déballe l'archive dans le dossier : chaque fichier attendu, rien d'autre, chaque
    // octet sous son SHA-256 et sa taille du manifeste.
    static void extraire(File archive, Manifeste manifeste, File dossier) throws IOException {
        if (!dossier.isDirectory() && !dossier.mkdirs()) {
            throw new IOException("dossier de l'interface impossible à créer");
        }
        // The trailing separator makes the prefix test exact: a sibling folder "ui2" next to "ui"
        // does not start with "ui/".
        String racine = dossier.getCanonicalPath() + File.separator;
        Set<String> recus = new HashSet<>();
        byte[] tampon = new byte[65536];
        try (ZipInputStream zip = new ZipInputStream(new BufferedInputStream(new FileInputStream(archive)))) {
            ZipEntry entree;
            while ((entree = zip.getNextEntry()) != null) {
                // Directory entries are skipped; the parents of each file are created below
                // instead.
                if (entree.isDirectory()) continue;
                String chemin = entree.getName();
                // Lookup by exact entry name, so a name that cheminValide would refuse can never
                // match a manifest key.
                Fichier attendu = manifeste.fichiers.get(chemin);
                if (attendu == null) {
                    throw new IOException("archive : un fichier hors du manifeste");
                }
                if (!recus.add(chemin)) throw new IOException("archive : fichier en double");
                File destination = new File(dossier, chemin);
                // A second barrier behind cheminValide: the canonical path, with symlinks
                // resolved, must stay under the folder.
                if (!destination.getCanonicalPath().startsWith(racine)) {
                    throw new IOException("archive : chemin hors du dossier");
                }
                File parent = destination.getParentFile();
                if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                    throw new IOException("archive : dossier impossible à créer");
                }
                // A fresh digest for each entry, so no hash state carries over between files.
                MessageDigest sha;
                try {
                    sha = MessageDigest.getInstance("SHA-256");
                } catch (Exception absent) {
                    throw new IOException(absent);
                }
                long lu = 0;
                int morceau;
                try (OutputStream sortie = new FileOutputStream(destination)) {
                    // Reading stops at the end of the current zip entry; the running count aborts
                    // as soon as it passes the declared size, before that chunk is hashed or
                    // written.
                    while ((morceau = zip.read(tampon)) > 0) {
                        lu += morceau;
                        if (lu > attendu.taille) {
                            throw new IOException("archive : fichier plus gros que le manifeste");
                        }
                        sha.update(tampon, 0, morceau);
                        sortie.write(tampon, 0, morceau);
                    }
                }
                // Files that are too short or have wrong contents are caught only here, after the
                // output stream is closed.
                if (lu != attendu.taille || !Telechargement.hex(sha.digest()).equals(attendu.sha256)) {
                    throw new IOException("archive : un fichier ne correspond pas au manifeste (SHA-256 ou taille)");
                }
            }
        }
        // Every manifest file must have been received; extra entries were already refused inside
        // the loop.
        for (String chemin : manifeste.fichiers.keySet()) {
            if (!recus.contains(chemin)) {
                throw new IOException("archive : un fichier du manifeste manque");
            }
        }
    }
}
