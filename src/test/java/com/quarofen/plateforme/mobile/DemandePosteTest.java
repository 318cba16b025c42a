/*
 * Checks how DemandePoste.demander turns each PosteAndroid provider setup into either a dossier or
 * a refusal reason. Each test installs a provider, by dossier value or by class, package and
 * signature, then calls demander with the pinned certificate or a variant of it. The motif helper
 * asserts that a refusal never also carries a dossier.
 */
package com.quarofen.plateforme.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.pm.Signature;
import android.os.Bundle;

import hote.PosteAndroid;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DemandePosteTest {

    /**
     * Pinned certificate written as 64 lowercase hex characters; the tests derive truncated,
     * non-hex and reformatted variants from it.
     */
    private static final String EPINGLE =
            "2bc8e74aaf1ba0b1428140fa4c218e8081140ec852d6ad63d59a3a578d9eb7fb";

    /**
     * Provider whose call always throws, so demander's failure path is reached; it is public
     * static so installer can build it from its class alone.
     */
    public static class Defaillant extends PosteAndroid {
        @Override
        public Bundle call(String methode, String argument, Bundle extras) {
            throw new IllegalStateException();
        }
    }

    private final Context contexte = RuntimeEnvironment.getApplication();

    private String motif(String certificat) {
        DemandePoste.Reponse reponse = DemandePoste.demander(contexte, certificat);
        assertNull(reponse.dossier);
        return reponse.motif;
    }

    @Test
    public void certificatEpingleAbsentMalformeOuEcritAutrement() {
        // No installer call has run yet in this test, so even a well-formed pin finds no provider.
        assertEquals("Poste Android absent (ou trop ancien)", motif(EPINGLE));
        PosteAndroid.installer("D-1");
        String indisponible =
                "indisponible : posteAndroid.certificat absent ou invalide dans la configuration";
        assertEquals(indisponible, motif(null));
        // Dropping two characters leaves 62 hex digits; dropping one and appending g keeps 64
        // characters, one of them not hex. Both give the same reason as null.
        assertEquals(indisponible, motif(EPINGLE.substring(2)));
        assertEquals(indisponible, motif(EPINGLE.substring(1) + "g"));
        // The regex puts ": " after every pair but the last, so the pin reads "AB: CD: ... EF" in
        // upper case, between a space and a newline; the dossier still comes back.
        String ecrit = " " + EPINGLE.toUpperCase().replaceAll("(..)(?!$)", "$1: ") + "\n";
        assertEquals("D-1", DemandePoste.demander(contexte, ecrit).dossier);
    }

    @Test
    public void fournisseurDUnAutrePaquet() {
        PosteAndroid.installer(PosteAndroid.class, "be.autre", PosteAndroid.CERTIFICAT);
        assertEquals("le fournisseur n'appartient pas à Poste Android : refusé", motif(EPINGLE));
    }

    @Test
    public void signeParUnAutreCertificat() {
        PosteAndroid.installer(PosteAndroid.class, PosteAndroid.PAQUET, new Signature("0badc0de"));
        assertEquals("Poste Android signé par un autre certificat : refusé", motif(EPINGLE));
    }

    @Test
    public void reponseVideAvecOuSansMotif() {
        PosteAndroid poste = PosteAndroid.installer(" ");
        // A blank dossier and a null dossier are told apart by their reasons.
        assertEquals("refusé par Poste Android", motif(EPINGLE));
        poste.dossier = null;
        assertEquals("Poste Android : aucun dossier attribué à cet appareil", motif(EPINGLE));
    }

    @Test
    public void fournisseurQuiLance() {
        PosteAndroid.installer(Defaillant.class, PosteAndroid.PAQUET, PosteAndroid.CERTIFICAT);
        assertEquals("Poste Android n'a pas répondu (IllegalStateException)", motif(EPINGLE));
    }
}
