package com.quarofen.plateforme.mobile;

import android.os.Build;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/** Vérification de la signature Ed25519 des manifestes. Deux moyens : Android API 33+ (natif),
 * puis repli interne. Chaque moyen n'est retenu qu'après un auto-test : clé publique et
 * signature dures au source, et le même contrôle sur un manifeste falsifié qui doit échouer.
 * Si les deux chutent, le moyen est {@code AUCUN} et toute vérification échoue. */
final class VerificationSignature {

    /** Préfixe SPKI pour une clé publique Ed25519 brute. */
    private static final byte[] PREFIXE_X509 = new byte[] {
        0x30, 0x2A, 0x30, 0x05, 0x06, 0x03, 0x2B, 0x65, 0x70, 0x03, 0x21, 0x00
    };

    static final String PREFIXE_PUBLIQUE = "hyperion-ed25519:";
    static final String DOMAINE = "hyperion-release-v1\n";

    enum Moyen { ANDROID, INTERNE, AUCUN }

    private static Moyen moyen;

    private VerificationSignature() {}

    static synchronized Moyen moyen() {
        if (moyen == null) {
            // The native path is only tried from API 33. The chosen means, AUCUN included, is
            // cached for the life of the process and is never re-evaluated.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && autotest(Moyen.ANDROID)) {
                moyen = Moyen.ANDROID;
            } else if (autotest(Moyen.INTERNE)) {
                moyen = Moyen.INTERNE;
            } else {
                moyen = Moyen.AUCUN;
            }
        }
        return moyen;
    }

    /** Extrait les 32 octets de la clé publique, null si le format n'est pas attendu. */
    static byte[] lirePublique(String texte) {
        // The text is trimmed, then everything after the prefix must be NO_WRAP Base64 of exactly
        // 32 bytes. Anything else gives null.
        if (texte == null || !texte.trim().startsWith(PREFIXE_PUBLIQUE)) return null;
        try {
            byte[] cle = Base64.decode(
                    texte.trim().substring(PREFIXE_PUBLIQUE.length()), Base64.NO_WRAP);
            return cle.length == 32 ? cle : null;
        } catch (IllegalArgumentException erreur) {
            return null;
        }
    }

    /** Empreinte lisible d'une clé (16 hex). */
    static String idCle(byte[] cle) {
        try {
            // The result is the first 8 bytes of the SHA-256, as 16 hex characters. Any exception
            // gives an empty string.
            return Telechargement.hex(
                    MessageDigest.getInstance("SHA-256").digest(cle))
                    .substring(0, 16);
        } catch (Exception erreur) {
            return "";
        }
    }

    static boolean verifier(byte[] publique, byte[] manifesteOctets, byte[] signature) {
        Moyen moyen = moyen();
        if (moyen == Moyen.AUCUN) return false;
        byte[] domaine = DOMAINE.getBytes(StandardCharsets.UTF_8);
        // The signature covers DOMAINE followed by the manifest bytes, so a signature over the
        // bare manifest is rejected. A null manifest throws here.
        byte[] messageSigne = new byte[domaine.length + manifesteOctets.length];
        System.arraycopy(domaine, 0, messageSigne, 0, domaine.length);
        System.arraycopy(manifesteOctets, 0, messageSigne, domaine.length, manifesteOctets.length);
        return brut(moyen, publique, messageSigne, signature);
    }

    private static boolean brut(Moyen moyen, byte[] publique, byte[] message, byte[] signature) {
        // Ed25519 keys are 32 bytes and signatures 64 bytes. Other sizes are rejected before any
        // crypto call.
        if (publique == null || publique.length != 32 || signature == null
                || signature.length != 64) {
            return false;
        }
        if (moyen == Moyen.INTERNE) {
            return Ed25519.verifier(publique, message, signature);
        }
        try {
            // The 12-byte prefix plus the 32-byte key makes the 44-byte encoding that
            // X509EncodedKeySpec expects.
            byte[] codee = new byte[PREFIXE_X509.length + 32];
            System.arraycopy(PREFIXE_X509, 0, codee, 0, PREFIXE_X509.length);
            System.arraycopy(publique, 0, codee, PREFIXE_X509.length, 32);
            PublicKey cle = KeyFactory.getInstance("Ed25519")
                    .generatePublic(new X509EncodedKeySpec(codee));
            Signature verificateur = Signature.getInstance("Ed25519");
            verificateur.initVerify(cle);
            verificateur.update(message);
            return verificateur.verify(signature);
        } catch (Exception erreur) {
            return false;
        }
    }

    /** Vecteur dur du projet : un oui ET un non doivent être constatés. */
    private static boolean autotest(Moyen moyen) {
        try {
            byte[] publique = Base64.decode(
                    "A6EHv/POEL4dcN0Y50vAmWfk1jCbpQ1fHdyGZBJVMbg=", Base64.NO_WRAP);
            byte[] signature = Base64.decode(
                    "dtmyIBXq//ks4GfpTvwzHKNPAVzG/ujusxAz3W0owmjjQjz1nNxxScyVqzLyUpEO69q/N6"
                            + "ifHM2yVBEadakoBw==", Base64.NO_WRAP);
            // brut receives the message already prefixed with DOMAINE.
            byte[] message = (DOMAINE
                    + "{\"format\":1,\"programme\":\"a.exe\",\"version\":\"1.0.1\","
                    + "\"fichiers\":[{\"chemin\":\"a.exe\",\"sha256\":"
                    + "\"0000000000000000000000000000000000000000000000000000000000000001\","
                    + "\"taille\":7}],\"publie\":\"2026-10-21T00:00:00Z\"}")
                    .getBytes(StandardCharsets.UTF_8);
            if (!brut(moyen, publique, message, signature)) return false;
            byte[] falsifie = message.clone();
            // Flipping one bit must make verification fail. A means that accepts every signature
            // is therefore rejected.
            falsifie[falsifie.length - 2] ^= 1;
            return !brut(moyen, publique, falsifie, signature);
        } catch (Exception erreur) {
            return false;
        }
    }
}
