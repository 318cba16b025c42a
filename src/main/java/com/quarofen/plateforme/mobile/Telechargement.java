package com.quarofen.plateforme.mobile;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/** Téléchargement durci : réservé à https, suit les redirections, supporte la reprise par plage,
 * calcule le SHA-256 d'un fichier, et lève des exceptions explicites. */
final class Telechargement {

    /** Rappel de progression : octetsLus cumulés, total vu (0 si inconnu). */
    interface Progres {
        void avance(long octetsLus, long total);
    }

    private Telechargement() {}

    /** Refuse tout ce qui n'est pas https (http accepté sur demande expresse). */
    static void controlerAdresse(String adresse, boolean autoriseHttp) throws IOException {
        if (adresse == null) throw new IOException("adresse manquante");
        // Locale.ROOT keeps the scheme comparison independent of the device language.
        String minuscules = adresse.toLowerCase(Locale.ROOT);
        if (!minuscules.startsWith("https://")
                && !(autoriseHttp && minuscules.startsWith("http://"))) {
            throw new IOException("https obligatoire");
        }
    }

    private static HttpURLConnection ouvrir(String adresse, boolean autoriseHttp)
            throws IOException {
        controlerAdresse(adresse, autoriseHttp);
        HttpURLConnection connexion =
                (HttpURLConnection) new URL(adresse).openConnection();
        // 15 s to connect and 30 s per blocking read. There is no limit on the total duration.
        connexion.setConnectTimeout(15_000);
        connexion.setReadTimeout(30_000);
        connexion.setInstanceFollowRedirects(true);
        connexion.setUseCaches(false);
        // Pas de compression : tailles attendues et SHA doivent parler du fichier tel quel.
        connexion.setRequestProperty("Accept-Encoding", "identity");
        return connexion;
    }

    /** Lecture intégrale en mémoire, bornée à {@code tailleMax} octets. */
    static byte[] lireTout(String adresse, int tailleMax, boolean autoriseHttp) throws IOException {
        HttpURLConnection connexion = ouvrir(adresse, autoriseHttp);
        try {
            int code = connexion.getResponseCode();
            if (code != 200) throw new IOException("HTTP " + code);
            ByteArrayOutputStream sortie = new ByteArrayOutputStream();
            try (InputStream entree = new BufferedInputStream(connexion.getInputStream())) {
                byte[] tampon = new byte[16_384];
                int lus;
                while ((lus = entree.read(tampon)) > 0) {
                    // The size is checked before the write, so the buffer never holds more than
                    // tailleMax bytes.
                    if (sortie.size() + lus > tailleMax) throw new IOException("fichier plus gros que prévu");
                    sortie.write(tampon, 0, lus);
                }
            }
            return sortie.toByteArray();
        } finally {
            connexion.disconnect();
        }
    }

    /** Téléchargement en flux vers {@code fichier}, avec reprise si le serveur accepte les
     * plages. Un fichier local plus gros qu'attendu, ou une plage servie qui ne prolonge pas
     * le fichier local, fait supprimer ce dernier pour repartir de zéro. */
    static void telecharger(String adresse, File fichier, long tailleAttendue,
            Progres progres, boolean autoriseHttp) throws IOException {
        // Three cases for the local file: larger than expected means delete and start over;
        // exactly the expected size means return with no request and no progress call; anything
        // smaller is resumed below.
        long deja = fichier.exists() ? fichier.length() : 0;
        if (tailleAttendue > 0 && deja > tailleAttendue) {
            fichier.delete();
            deja = 0;
        }
        if (tailleAttendue > 0 && deja == tailleAttendue) {
            return; // déjà complet
        }
        HttpURLConnection connexion = ouvrir(adresse, autoriseHttp);
        try {
            if (deja > 0) connexion.setRequestProperty("Range", "bytes=" + deja + "-");
            int code = connexion.getResponseCode();
            boolean reprise = false;
            if (code == 206 && deja > 0) {
                // La plage servie doit être exactement la suite du fichier local.
                String plage = connexion.getHeaderField("Content-Range");
                // For deja = 1000 the header must start with "bytes 1000-". On any other range the
                // local file is deleted and the call fails, so the next call starts from zero.
                if (plage == null || !plage.trim().startsWith("bytes " + deja + "-")) {
                    // Fichier local et serveur désaccordés : repartir sur des bases saines.
                    fichier.delete();
                    throw new IOException("reprise refusée par le serveur (plage inattendue) : recommencer");
                }
                reprise = true;
            } else if (code == 200) {
                // The server ignored Range and is sending the whole file. reprise stays false, so
                // the output stream truncates instead of appending.
                deja = 0; // le serveur renvoie tout : on écrase
            } else if (code == 416 && deja > 0) {
                // 416 is only accepted when part of the file exists, and the local file is taken
                // to be complete. No progress call is made.
                return; // plage hors limites : ce qu'on a est déjà tout le fichier
            } else {
                throw new IOException("HTTP " + code);
            }
            long restant = connexion.getContentLengthLong();
            // total is tailleAttendue when known, otherwise deja plus Content-Length, for example
            // 1000 + 4000 = 5000, or 0 when neither is known.
            long total = tailleAttendue > 0 ? tailleAttendue
                    : (restant >= 0 ? deja + restant : 0);
            long courant = deja;
            try (InputStream entree = new BufferedInputStream(connexion.getInputStream());
                    FileOutputStream sortie = new FileOutputStream(fichier, reprise)) {
                byte[] tampon = new byte[65_536];
                long dernierAvance = 0;
                int lus;
                while ((lus = entree.read(tampon)) > 0) {
                    courant += lus;
                    // The check runs before writing, so the file never grows past tailleAttendue.
                    // Bytes written by earlier chunks stay on disk.
                    if (tailleAttendue > 0 && courant > tailleAttendue) {
                        throw new IOException("fichier plus gros qu'annoncé");
                    }
                    sortie.write(tampon, 0, lus);
                    // Progress is reported at most once per 256 KiB, and the call after the loop
                    // always reports the final count.
                    if (progres != null && courant - dernierAvance >= 262_144) {
                        progres.avance(courant, total);
                        dernierAvance = courant;
                    }
                }
            }
            if (progres != null) progres.avance(courant, total);
        } finally {
            connexion.disconnect();
        }
    }

    static String sha256(File fichier) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException erreur) {
            throw new IOException(erreur);
        }
        // The file is hashed in 64 KiB chunks, so memory use does not grow with file size.
        try (InputStream entree = new BufferedInputStream(new FileInputStream(fichier))) {
            byte[] tampon = new byte[65_536];
            int lus;
            while ((lus = entree.read(tampon)) > 0) digest.update(tampon, 0, lus);
        }
        return hex(digest.digest());
    }

    static String hex(byte[] octets) {
        StringBuilder texte = new StringBuilder(octets.length * 2);
        for (byte octet : octets) {
            // Each byte gives two lowercase hex digits, high nibble first. The & 0xF drops sign
            // extension, so (byte) 0xF3 gives "f3", not a negative digit.
            texte.append(Character.forDigit((octet >> 4) & 0xF, 16))
                    .append(Character.forDigit(octet & 0xF, 16));
        }
        return texte.toString();
    }
}
