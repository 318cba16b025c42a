package com.quarofen.plateforme.mobile;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Ed25519 verification only, in plain BigInteger arithmetic, over public values.
 */
final class Ed25519 {

    // 2^255 - 19, le module du corps.
    private static final BigInteger P = BigInteger.ONE.shiftLeft(255).subtract(BigInteger.valueOf(19));

    // L'ordre du groupe engendré par le point de base.
    private static final BigInteger Q = BigInteger.ONE.shiftLeft(252).add(
        new BigInteger("27742317777372353535851937790883648493")
    );

    private static final BigInteger DEUX = BigInteger.valueOf(2);

    // d, le coefficient de la courbe : -121665 / 121666 (mod P).
    private static final BigInteger D = mod(
        BigInteger.valueOf(-121665).multiply(inverse(BigInteger.valueOf(121666)))
    );

    // √-1, pour reconnaître les racines carrées (P est ≡ 5 mod 8).
    private static final BigInteger RACINE_M1 = DEUX.modPow(
        P.subtract(BigInteger.ONE).shiftRight(2),
        P
    );

    // (P+3)/8, l'exposant de la racine carrée.
    private static final BigInteger EXP_RACINE = P.add(BigInteger.valueOf(3)).shiftRight(3);

    // Le point de base B (l'ordonnée y = 4/5, l'abscisse paire).
    private static final BigInteger GX;
    private static final BigInteger GY = mod(
        BigInteger.valueOf(4).multiply(inverse(BigInteger.valueOf(5)))
    );
    private static final BigInteger[] G;

    static {
        // Static fields initialise in textual order. P, D, GY, EXP_RACINE and RACINE_M1 must
        // already be set when retrouverX runs here. Moving this block above them would throw.
        GX = retrouverX(GY, 0);
        // Extended coordinates with Z = 1, so T = X·Y.
        G = new BigInteger[] { GX, GY, BigInteger.ONE, mod(GX.multiply(GY)) };
    }

    private Ed25519() {}

    private static BigInteger mod(BigInteger valeur) {
        return valeur.mod(P);
    }

    private static BigInteger inverse(BigInteger valeur) {
        // For prime P, a^(P−2) is the inverse of a. Zero maps to zero.
        return mod(valeur).modPow(P.subtract(DEUX), P);
    }

    // Addition twistée-Edwards en coordonnées étendues (X, Y, Z, T).
    private static BigInteger[] addition(BigInteger[] a, BigInteger[] b) {
        // A unified formula (a = −1, factor 2d) that also handles doubling. multiplication relies
        // on that when it adds a point to itself.
        BigInteger h = mod(a[1].subtract(a[0]).multiply(b[1].subtract(b[0])));
        BigInteger i = mod(a[1].add(a[0]).multiply(b[1].add(b[0])));
        BigInteger j = mod(DEUX.multiply(a[3]).multiply(b[3]).multiply(D));
        BigInteger k = mod(DEUX.multiply(a[2]).multiply(b[2]));
        BigInteger x = mod(i.subtract(h));
        BigInteger y = mod(k.subtract(j));
        BigInteger z = mod(k.add(j));
        BigInteger t = mod(i.add(h));
        return new BigInteger[] { mod(x.multiply(y)), mod(z.multiply(t)), mod(y.multiply(z)), mod(x.multiply(t)) };
    }

    // Multiplication du point par un scalaire, en double et addition.
    private static BigInteger[] multiplication(BigInteger e, BigInteger[] point) {
        // Starts from the neutral point (0, 1, 1, 0).
        BigInteger[] resultat = new BigInteger[] { BigInteger.ZERO, BigInteger.ONE, BigInteger.ONE, BigInteger.ZERO };
        BigInteger[] ajout = point;
        while (e.signum() > 0) {
            if (e.testBit(0)) resultat = addition(resultat, ajout);
            ajout = addition(ajout, ajout);
            e = e.shiftRight(1);
        }
        return resultat;
    }

    // Identité des points en coordonnées étendues (évite une division pour les projeter).
    private static boolean egaux(BigInteger[] a, BigInteger[] b) {
        // Compares X/Z and Y/Z by cross-multiplying, so no inverse is needed.
        return (
            mod(a[0].multiply(b[2]).subtract(b[0].multiply(a[2]))).signum() == 0 &&
            mod(a[1].multiply(b[2]).subtract(b[1].multiply(a[2]))).signum() == 0
        );
    }

    // Retrouve x depuis y ; null si ce n'est pas un point de la courbe.
    private static BigInteger retrouverX(BigInteger y, int signe) {
        // y ≥ P is a non-canonical encoding and is refused.
        if (y.compareTo(P) >= 0) return null;
        BigInteger y2 = y.multiply(y);
        // u = x² = (y² − 1) / (d·y² + 1).
        BigInteger u = mod(y2.subtract(BigInteger.ONE).multiply(inverse(D.multiply(y2).add(BigInteger.ONE))));
        // x = 0 with the sign bit set is an invalid encoding.
        if (u.signum() == 0) return signe == 0 ? BigInteger.ZERO : null;
        BigInteger x = u.modPow(EXP_RACINE, P);
        // If the candidate squares to −u rather than u, multiplying by √−1 corrects it.
        if (mod(x.multiply(x).subtract(u)).signum() != 0) x = mod(x.multiply(RACINE_M1));
        if (mod(x.multiply(x).subtract(u)).signum() != 0) return null;
        // Keeps the root whose low bit equals the sign bit.
        if ((x.testBit(0) ? 1 : 0) != signe) x = P.subtract(x);
        return x;
    }

    // L'entier d'une tranche d'octets, petit-boutiste.
    private static BigInteger entier(byte[] octets, int debut, int longueur) {
        // Bytes are reversed for little-endian. The extra leading zero keeps the BigInteger
        // positive: {0x01, 0x02} → 0x0201 = 513.
        byte[] grosBoutiste = new byte[longueur + 1];
        for (int i = 0; i < longueur; i++) grosBoutiste[longueur - i] = octets[debut + i];
        return new BigInteger(grosBoutiste);
    }

    // Décompresse un point encodé sur 32 octets ; null s'il est invalide.
    private static BigInteger[] decompresser(byte[] octets, int debut) {
        BigInteger encodage = entier(octets, debut, 32);
        // Bit 255 carries the parity of x; the other 255 bits are y.
        int signe = encodage.testBit(255) ? 1 : 0;
        BigInteger y = encodage.clearBit(255);
        BigInteger x = retrouverX(y, signe);
        if (x == null) return null;
        return new BigInteger[] { x, y, BigInteger.ONE, mod(x.multiply(y)) };
    }

    // Vérifie une signature : cle = 32 octets de la clé publique, signature = 64 octets.
    static boolean verifier(byte[] cle, byte[] message, byte[] signature) {
        if (cle == null || message == null || signature == null || cle.length != 32 || signature.length != 64) {
            return false;
        }
        BigInteger[] a = decompresser(cle, 0);
        if (a == null) return false;

        BigInteger[] r = decompresser(signature, 0);
        if (r == null) return false;

        BigInteger s = entier(signature, 32, 32);
        // Refusing s ≥ Q prevents a second valid signature made by adding Q to s.
        if (s.compareTo(Q) >= 0) return false;

        MessageDigest hache;
        try {
            hache = MessageDigest.getInstance("SHA-512");
        } catch (NoSuchAlgorithmException absent) {
            return false;
        }
        // h = SHA-512(R ‖ A ‖ message). The 64-byte digest is read little-endian, then reduced mod
        // Q.
        hache.update(signature, 0, 32);
        hache.update(cle);
        hache.update(message);
        BigInteger h = entier(hache.digest(), 0, 64).mod(Q);

        // Accepts when [s]B = R + [h]A, with no cofactor multiplication.
        return egaux(multiplication(s, G), addition(r, multiplication(h, a)));
    }
}
