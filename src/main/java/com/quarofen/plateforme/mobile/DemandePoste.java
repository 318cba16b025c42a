/*
 * Asks a separate app, reached through a content provider, for a folder name, and returns either
 * that name or a French reason for refusing. demander first normalises the pinned SHA-256
 * fingerprint from configuration with empreinte. It then resolves the provider authority, checks
 * that the provider belongs to PAQUET and that PAQUET is signed by the pinned certificate through
 * signePar, and only then calls the provider. Each failure becomes a Reponse with a null dossier
 * and a motif instead of an exception, so callers test dossier for null.
 */
package com.quarofen.plateforme.mobile;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import java.security.MessageDigest;
import java.util.Locale;
import java.util.regex.Pattern;

final class DemandePoste {

    /**
     * Provider authority that is resolved and called; its owning package must be PAQUET.
     */
    static final String AUTORITE = "be.quabenor.poste.appareil";

    static final String PAQUET = "be.quabenor.poste";

    static final String METHODE = "dossier";

    /**
     * Result of demander: on every return path exactly one of dossier and motif is non-null.
     */
    static final class Reponse {

        final String dossier;

        final String motif;

        Reponse(String dossier, String motif) {
            this.dossier = dossier;
            this.motif = motif;
        }
    }

    // 256 bits, en hexadécimal : la forme d'un certificat épinglé.
    private static final Pattern SHA = Pattern.compile("^[0-9a-f]{64}$");

    private DemandePoste() {}

    // Le certificat épinglé (32 octets) ; null si absent ou malformé (les « : » et les
    // espaces étant tolérés).
    static String empreinte(String inscrite) {
        if (inscrite == null) return null;
        // Example: "AB:cd 12…" becomes "abcd12…"; only an input holding exactly 64 hex digits
        // after this cleanup is kept.
        String forme = inscrite.replace(":", "").replaceAll("\\s", "").toLowerCase(Locale.ROOT);
        return SHA.matcher(forme).matches() ? forme : null;
    }

    static Reponse demander(Context contexte, String certificatInscrit) {
        String attendue = empreinte(certificatInscrit);
        if (attendue == null) {
            return new Reponse(
                null,
                "indisponible : posteAndroid.certificat absent ou invalide dans la configuration"
            );
        }
        PackageManager paquets = contexte.getPackageManager();
        // Null when no installed package declares this authority.
        ProviderInfo serveur = paquets.resolveContentProvider(AUTORITE, 0);
        if (serveur == null) {
            return new Reponse(null, "Poste Android absent (ou trop ancien)");
        }
        // Any package could declare the same authority, so its owner is checked before the
        // signature.
        if (!PAQUET.equals(serveur.packageName)) {
            return new Reponse(null, "le fournisseur n'appartient pas à Poste Android : refusé");
        }
        // attendue is already 64 lowercase hex digits, so octets yields exactly the 32 bytes
        // signePar requires.
        if (!signePar(paquets, PAQUET, octets(attendue))) {
            return new Reponse(
                null,
                "Poste Android signé par un autre certificat : refusé"
            );
        }
        Bundle reponse;
        try {
            // Any RuntimeException from the call becomes a motif naming its class, instead of
            // propagating to the caller.
            reponse = contexte
                .getContentResolver()
                .call(Uri.parse("content://" + AUTORITE), METHODE, null, null);
        } catch (RuntimeException erreur) {
            return new Reponse(
                null,
                "Poste Android n'a pas répondu (" + erreur.getClass().getSimpleName() + ")"
            );
        }
        if (reponse == null) {
            return new Reponse(null, "Poste Android n'a rien rendu");
        }
        String dossier = reponse.getString("dossier");
        // A blank folder counts as a refusal; the provider's own motif is passed on when it is
        // present.
        if (dossier == null || dossier.trim().isEmpty()) {
            String motif = reponse.getString("motif");
            return new Reponse(
                null,
                motif == null || motif.isEmpty() ? "refusé par Poste Android" : "Poste Android : " + motif
            );
        }
        return new Reponse(dossier.trim(), null);
    }

    /**
     * Expects an even-length hex string: "0aff" gives {0x0a, (byte) 0xff}; with an odd length the
     * last digit is dropped, and a non-hex pair throws NumberFormatException.
     */
    static byte[] octets(String hexadecimal) {
        byte[] octets = new byte[hexadecimal.length() / 2];
        for (int i = 0; i < octets.length; i++) {
            octets[i] = (byte) Integer.parseInt(hexadecimal.substring(i * 2, i * 2 + 2), 16);
        }
        return octets;
    }

    // Le paquet est signé par le certificat dont l'empreinte SHA-256 est donnée ; avant
    // Android 9, il doit n'avoir qu'une seule signature.
    static boolean signePar(PackageManager paquets, String paquet, byte[] empreinte) {
        // A SHA-256 digest is 32 bytes; anything else fails without querying the package manager.
        if (empreinte == null || empreinte.length != 32) return false;
        try {
            // From Android 9 the platform itself compares the digest with the package's signing
            // certificates.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return paquets.hasSigningCertificate(
                    paquet,
                    empreinte,
                    PackageManager.CERT_INPUT_SHA256
                );
            }
            // Older versions read the signatures with GET_SIGNATURES, and the single certificate
            // is hashed here.
            Signature[] signatures = paquets.getPackageInfo(
                paquet,
                PackageManager.GET_SIGNATURES
            ).signatures;
            // With several signers, one digest cannot stand for the package.
            if (signatures == null || signatures.length != 1) return false;
            return MessageDigest.isEqual(
                MessageDigest.getInstance("SHA-256").digest(signatures[0].toByteArray()),
                empreinte
            );
        } catch (Exception inconnu) {
            // A missing package, an unavailable SHA-256 or any other exception counts as not
            // signed.
            return false;
        }
    }
}
