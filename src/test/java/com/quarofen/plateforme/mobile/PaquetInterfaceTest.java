package com.quarofen.plateforme.mobile;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Les règles du manifeste et des chemins, la vérification Ed25519 interne, l'ordre des versions. */
@RunWith(RobolectricTestRunner.class)
public class PaquetInterfaceTest {

    private static final String SHA = "\"" + "ab".repeat(32) + "\"";
    private static final String MANIFESTE = "{\"format\":1,\"programme\":\"index.html\",\"site\":\"arco\","
            + "\"version\":\"1.2.3\",\"versionCodeMin\":4,\"fichiers\":[{\"chemin\":\"index.html\","
            + "\"sha256\":" + SHA + ",\"taille\":10},{\"chemin\":\"js/a.js\",\"sha256\":" + SHA + ",\"taille\":1}]}";

    private static void refuse(String manifeste, String site, String message) {
        try {
            PaquetInterface.lire(manifeste.getBytes(UTF_8), site);
            fail(message);
        } catch (IOException refus) {
            assertEquals(message, refus.getMessage());
        }
    }

    @Test
    public void reglesDuManifeste() throws Exception {
        PaquetInterface.Manifeste m = PaquetInterface.lire(MANIFESTE.getBytes(UTF_8), "arco");
        assertEquals("1.2.3", m.version);
        assertEquals(4, m.versionCodeMin);
        assertEquals(Arrays.asList("index.html", "js/a.js"), Arrays.asList(m.fichiers.keySet().toArray()));
        refuse(MANIFESTE.replace("\"format\":1", "\"format\":2"), "arco", "manifeste : format inconnu");
        refuse(MANIFESTE.replace("\"programme\":\"index.html\"", "\"programme\":\"a.exe\""), "arco",
                "manifeste : ce n'est pas une interface (programme ≠ index.html)");
        refuse(MANIFESTE, "autre", "manifeste d'une autre application (arco)");
        refuse(MANIFESTE.replace("\"site\":\"arco\",", ""), "", "manifeste d'une autre application ()");
        refuse(MANIFESTE.replace("1.2.3", "1.2.3.4.5"), "arco", "manifeste : version illisible");
        refuse(MANIFESTE.replace(":4,", ":-1,"), "arco", "manifeste : versionCodeMin négatif");
        refuse(MANIFESTE.replaceAll("\\[.*]", "[]"), "arco", "manifeste sans fichier");
        refuse(MANIFESTE.replace("js/a.js", "../a.js"), "arco", "manifeste : chemin refusé");
        refuse(MANIFESTE.replace("js/a.js", "INDEX.html"), "arco", "manifeste : fichier en double");
        refuse(MANIFESTE.replace(":1}", ":0}"), "arco", "manifeste : fichier sans SHA-256 ou taille");
        refuse(MANIFESTE.replaceFirst("ab", "AB"), "arco", "manifeste : fichier sans SHA-256 ou taille");
        refuse(MANIFESTE.replace("\"chemin\":\"index.html\"", "\"chemin\":\"accueil.html\""), "arco",
                "manifeste : index.html absent");
        refuse(MANIFESTE.substring(1), "arco", "manifeste illisible");
    }

    @Test
    public void cheminsValides() {
        assertTrue(PaquetInterface.cheminValide("index.html"));
        assertTrue(PaquetInterface.cheminValide("a/b c/d.js"));
        for (String chemin : new String[] {null, "", "/a", "a\\b", "c:a", "a/../b", "./a", "a//b", "a/",
                "a\u0001", "a".repeat(513)}) {
            assertFalse(chemin, PaquetInterface.cheminValide(chemin));
        }
    }

    @Test
    public void verificationEd25519Interne() throws Exception {
        KeyPair paire = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        byte[] x509 = paire.getPublic().getEncoded();
        byte[] cle = Arrays.copyOfRange(x509, x509.length - 32, x509.length);
        byte[] message = "hyperion-release-v1\n{}".getBytes(UTF_8);
        Signature signeur = Signature.getInstance("Ed25519");
        signeur.initSign(paire.getPrivate());
        signeur.update(message);
        byte[] signature = signeur.sign();
        assertTrue(Ed25519.verifier(cle, message, signature));

        byte[] falsifie = message.clone();
        falsifie[falsifie.length - 1] ^= 1;
        assertFalse(Ed25519.verifier(cle, falsifie, signature));
        // s + Q, sur les mêmes 32 octets petit-boutistes : l'autre forme de s est refusée.
        BigInteger s = BigInteger.ZERO;
        for (int i = 63; i >= 32; i--) s = s.shiftLeft(8).or(BigInteger.valueOf(signature[i] & 0xff));
        s = s.add(BigInteger.ONE.shiftLeft(252).add(new BigInteger("27742317777372353535851937790883648493")));
        byte[] autreS = signature.clone();
        for (int i = 0; i < 32; i++) autreS[32 + i] = s.shiftRight(8 * i).byteValue();
        assertFalse(Ed25519.verifier(cle, message, autreS));
        // y = 2 n'a pas d'abscisse sur la courbe.
        byte[] horsCourbe = new byte[32];
        horsCourbe[0] = 2;
        assertFalse(Ed25519.verifier(horsCourbe, message, signature));
    }

    @Test
    public void ordreDesVersions() {
        assertEquals(1, PlateformeMobilePlugin.comparer("1.12.3", "1.2"));
        assertEquals(-1, PlateformeMobilePlugin.comparer("1.0", "1.0.1"));
        assertEquals(0, PlateformeMobilePlugin.comparer("1.2", "1.2.0"));
        assertEquals(0, PlateformeMobilePlugin.comparer("1.2-beta", "1.0"));
    }
}
