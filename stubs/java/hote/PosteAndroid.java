/*
 * Stand-in for Poste Android (package be.quabenor.poste), another app that is not rebuilt: its
 * ContentProvider (authority be.quabenor.poste.appareil) answers the method "dossier" with the
 * folder it was set up with, or with a motif when it has none. installer() puts the package on
 * the Robolectric device, signed by the stand-in certificate below, so that the package manager
 * resolves its provider and ContentResolver.call reaches it.
 */
package hote;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class PosteAndroid extends ContentProvider {

    public static final String PAQUET = "be.quabenor.poste";
    public static final String AUTORITE = "be.quabenor.poste.appareil";
    /** Le certificat de signature du remplaçant ; son SHA-256 est épinglé dans capacitor.config.json. */
    public static final Signature CERTIFICAT =
            new Signature("706f7374652d616e64726f69642d72656d706c6163616e742d63657274696669636174");

    /** Le dossier attribué à cet appareil ; null : Poste Android n'en a pas. */
    public String dossier;

    /** Installe Poste Android, avec le dossier donné. */
    public static PosteAndroid installer(String dossier) {
        PosteAndroid poste = installer(PosteAndroid.class, PAQUET, CERTIFICAT);
        poste.dossier = dossier;
        return poste;
    }

    /** Installe sur l'appareil un paquet signé par certificat, dont ce fournisseur tient l'autorité. */
    public static <T extends ContentProvider> T installer(Class<T> classe, String paquet,
            Signature certificat) {
        ApplicationInfo application = new ApplicationInfo();
        application.packageName = paquet;
        ProviderInfo fournisseur = new ProviderInfo();
        fournisseur.authority = AUTORITE;
        fournisseur.name = classe.getName();
        fournisseur.packageName = paquet;
        fournisseur.exported = true;
        fournisseur.applicationInfo = application;
        PackageInfo info = new PackageInfo();
        info.packageName = paquet;
        info.applicationInfo = application;
        info.providers = new ProviderInfo[] {fournisseur};
        info.signatures = new Signature[] {certificat};
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        return Robolectric.buildContentProvider(classe).create(fournisseur).get();
    }

    @Override
    public Bundle call(String methode, String argument, Bundle extras) {
        if (!"dossier".equals(methode)) return null;
        Bundle reponse = new Bundle();
        if (dossier != null) reponse.putString("dossier", dossier);
        else reponse.putString("motif", "aucun dossier attribué à cet appareil");
        return reponse;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] colonnes, String selection, String[] arguments,
            String ordre) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues valeurs) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] arguments) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues valeurs, String selection, String[] arguments) {
        return 0;
    }
}
