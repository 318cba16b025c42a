/*
 * Bridges JavaScript calls to Android for two kinds of update and a few device facts. Network and
 * disk work runs on the single-thread executor travaux, so APK downloads, installer checks and
 * interface preparations happen one at a time. Opening the installer is the only step that hops
 * back to the main thread. Interface state lives in one SharedPreferences file: preparer fills the
 * prepared slot, appliquerInterface moves it to active and starts a trial, and then either pret
 * ends the trial or the timer or the start counter in load calls retourArriere. Every change of
 * active interface is also written into Capacitor's own preferences, so a cold start reopens the
 * same folder.
 */
package com.quarofen.plateforme.mobile;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import androidx.core.content.FileProvider;
import androidx.core.content.pm.PackageInfoCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.util.InternalUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Ce plugin couvre les deux couches que le JS ne peut pas atteindre seul :
 *
 *  • l'APK : téléchargement avec empreinte SHA-256, ouverture de l'installateur
 *    Android via un FileProvider privé, autorisation « installer des applis
 *    inconnues » ;
 *  • l'interface : téléchargement de l'archive, contrôle de la signature
 *    ed25519 et de l'empreinte, extraction, puis essai.
 *
 * Garde-fou : une interface appliquée part à l'essai. Si le web ne dit
 * pas « je suis prêt » à temps, l'APK remet l'interface précédente. Les
 * versions qui n'ont pas démarré sont écartées pour ne plus être acceptées.
 */
@CapacitorPlugin(name = "PlateformeMobile")
public class PlateformeMobilePlugin extends Plugin {

    /**
     * Preference file shared by every method below; each write uses commit() so the state is on
     * disk before the next step, such as changing Capacitor's path or deleting a folder.
     */
    private static final String PREFS = "PlateformeMobile";
    private static final String K_ADRESSE = "adresse";
    /**
     * The interface slots hold version strings, and the empty string means the APK's bundled
     * interface: active is what runs, precedente is the fallback during a trial, prete is
     * downloaded and waiting.
     */
    private static final String K_ACTIVE = "interfaceActive";
    private static final String K_PRECEDENTE = "interfacePrecedente";
    private static final String K_PRETE = "interfacePrete";
    /**
     * essai is true from appliquerInterface until pret or a rollback; demarragesEssai counts
     * launches during that trial.
     */
    private static final String K_ESSAI = "essai";
    private static final String K_DEMARRAGES = "demarragesEssai";
    /**
     * Comma-separated versions that failed a trial; preparer refuses them, and only a new APK
     * detected in load clears the list.
     */
    private static final String K_REFUSEES = "refusees";
    /**
     * Stores versionCode|versionName of the APK that wrote the state, so load can tell when the
     * APK has changed.
     */
    private static final String K_APK = "apk";

    /** Demarrages sans « pret() » avant retour arriere automatique. */
    private static final int DEMARRAGES_ESSAI_MAX = 2;
    /**
     * Default wait in milliseconds for pret(); the configured delaiPret overrides it, but
     * armerMinuterie never goes below 5000.
     */
    private static final int DELAI_PRET_DEFAUT = 20000;

    /**
     * Both folders sit under getFilesDir(); each interface version gets its own sub-folder named
     * by the version string.
     */
    private static final String DOSSIER_INTERFACES = "plateforme-interface";
    private static final String DOSSIER_APK = "plateforme-apk";

    /**
     * Exactly 64 lowercase hex characters, which is why inputs go through minuscules first; an
     * uppercase digest from JS is still accepted.
     */
    private static final Pattern SHA = Pattern.compile("^[0-9a-f]{64}$");
    /**
     * A random UUID string (36 characters of hex and hyphens) fits this; anything else read back
     * from the file is replaced.
     */
    private static final Pattern IDENTIFIANT = Pattern.compile("^[A-Za-z0-9-]{8,64}$");
    private static final String FICHIER_IDENTIFIANT = "plateforme-mobile-installation";
    /**
     * Static so that every plugin instance in the process serialises reading and creating the
     * identifier file.
     */
    private static final Object VERROU_IDENTIFIANT = new Object();

    /**
     * Single thread: APK downloads, installer checks and interface preparations run in arrival
     * order, so two of them never write the same .part file or folder at once.
     */
    private final ExecutorService travaux = Executors.newSingleThreadExecutor();
    /**
     * Separate queue so a long download on travaux doesn't delay demanderAuPoste.
     */
    private final ExecutorService demandes = Executors.newSingleThreadExecutor();
    /**
     * Used to start activities on the UI thread and to run the pret() timeout.
     */
    private final Handler principal = new Handler(Looper.getMainLooper());
    /**
     * Pending timeout, kept so it can be removed when pret arrives or a new trial starts.
     */
    private Runnable minuterie;

    /**
     * Settles the interface state before the page uses it: a changed APK wipes every downloaded
     * interface, a vanished active folder falls back to the bundled one, and otherwise a running
     * trial counts one more start. Example with the limit of 2: applied immediately, the counter
     * is 1; the next launch makes it 2 and rearms the timer; the launch after that makes 3 and
     * rolls back.
     */
    @Override
    public void load() {
        SharedPreferences prefs = prefs();
        // Both versionCode and versionName form the key, so an update that changes only the name
        // also resets the state.
        String apk = versionCodeApk() + "|" + versionNameApk();

        // Nouvel APK : tout l'état des interfaces téléchargées est écarté.
        if (!apk.equals(prefs.getString(K_APK, ""))) {
            prefs.edit()
                    .putString(K_APK, apk)
                    .putString(K_ACTIVE, "")
                    .putString(K_PRECEDENTE, "")
                    .putString(K_PRETE, "")
                    .putBoolean(K_ESSAI, false)
                    .putInt(K_DEMARRAGES, 0)
                    .remove(K_REFUSEES)
                    .commit();
            // Sans chemin, Capacitor se rabat sur l'interface embarquée.
            ecrireCheminCapacitor("");
            // Returning here skips the trial check, since the trial flag was just cleared.
            nettoyerInterfaces();
            return;
        }

        String active = prefs.getString(K_ACTIVE, "");
        // Covers prefs naming a folder that no longer exists; the fallback is the embedded
        // interface, not precedente.
        if (!active.isEmpty() && !dossierInterface(active).isDirectory()) {
            // Dossier disparu : on revient à l'interface embarquée.
            prefs.edit().putString(K_ACTIVE, "").putString(K_PRECEDENTE, "")
                    .putBoolean(K_ESSAI, false).putInt(K_DEMARRAGES, 0).commit();
            ecrireCheminCapacitor("");
            return;
        }

        if (prefs.getBoolean(K_ESSAI, false)) {
            int n = prefs.getInt(K_DEMARRAGES, 0) + 1;
            // The stored count plus this launch; going over the maximum means pret never arrived
            // in that many starts.
            if (n > DEMARRAGES_ESSAI_MAX) {
                // false: from load the bridge is not repointed; only the prefs and Capacitor's
                // stored path change.
                retourArriere("pas prête après " + DEMARRAGES_ESSAI_MAX
                        + " démarrages", false);
            } else {
                prefs.edit().putInt(K_DEMARRAGES, n).commit();
                // Each launch during a trial also gets a fresh timeout, so a page that hangs
                // without crashing is rolled back as well.
                armerMinuterie();
            }
        }
    }

    @Override
    protected void handleOnDestroy() {
        // Removes the pending timeout so no rollback fires after the plugin is destroyed; the
        // trial state stays in prefs and load handles it on the next launch. The executors finish
        // what they hold, then their threads end.
        annulerMinuterie();
        travaux.shutdown();
        demandes.shutdown();
    }

    // ------------------------------------------------------------------
    // État
    // ------------------------------------------------------------------

    @PluginMethod
    public void etat(PluginCall call) {
        // Builds a snapshot for the page; empty slots and missing values become JSON null rather
        // than empty strings.
        SharedPreferences prefs = prefs();
        JSObject r = new JSObject();
        r.put("plateforme", "android");
        r.put("appId", getContext().getPackageName());
        r.put("application", getConfig().getString("application", ""));
        r.put("versionName", versionNameApk());
        r.put("versionCode", versionCodeApk());
        String active = prefs.getString(K_ACTIVE, "");
        r.put("interfaceVersion", active.isEmpty() ? JSONObject.NULL : active);
        r.put("interfaceEnEssai", prefs.getBoolean(K_ESSAI, false));
        String prete = prefs.getString(K_PRETE, "");
        // A prepared version whose folder is gone is reported as null, matching what
        // appliquerInterface would accept.
        r.put("interfacePrete", prete.isEmpty() || !dossierInterface(prete).isDirectory()
                ? JSONObject.NULL : prete);
        JSArray refusees = new JSArray();
        for (String v : refusees()) refusees.put(v);
        r.put("refusees", refusees);
        byte[] cle = clePublique();
        // Key identifier computed by VerificationSignature, or null when the config has no usable
        // key, in which case preparer refuses every interface.
        r.put("cleInterface", cle == null ? JSONObject.NULL : VerificationSignature.idCle(cle));
        // The enum name is lowercased and aucun becomes aucune; with that value preparer refuses
        // interface updates.
        r.put("verification", VerificationSignature.moyen().name().toLowerCase(Locale.ROOT)
                .replace("aucun", "aucune"));
        r.put("installationAutorisee", installationAutorisee());
        call.resolve(r);
    }

    // ------------------------------------------------------------------
    // Adresse du serveur
    // ------------------------------------------------------------------

    @PluginMethod
    public void lireAdresse(PluginCall call) {
        // No default: an address that was never set is returned as null, not as an empty string.
        String adresse = prefs().getString(K_ADRESSE, null);
        JSObject r = new JSObject();
        r.put("adresse", adresse == null ? JSONObject.NULL : adresse);
        call.resolve(r);
    }

    @PluginMethod
    public void ecrireAdresse(PluginCall call) {
        // Null, empty or blank clears the stored address instead of being validated.
        String adresse = call.getString("adresse", null);
        if (adresse == null || adresse.trim().isEmpty()) {
            prefs().edit().remove(K_ADRESSE).commit();
            call.resolve();
            return;
        }
        try {
            // Validation is delegated to Telechargement with the debug flag; the trimmed value is
            // both the one checked and the one stored.
            Telechargement.controlerAdresse(adresse.trim(), debogage());
        } catch (IOException e) {
            call.reject("adresse refusée : " + e.getMessage(), "ADRESSE");
            return;
        }
        prefs().edit().putString(K_ADRESSE, adresse.trim()).commit();
        call.resolve();
    }

    // ------------------------------------------------------------------
    // Poste
    // ------------------------------------------------------------------

    @PluginMethod
    public void demanderAuPoste(PluginCall call) {
        // The certificate comes from the posteAndroid object in the plugin config; a missing
        // object or key yields null, which is passed on as is.
        JSONObject poste = getConfig().getObject("posteAndroid");
        String certificat = poste == null ? null : poste.optString("certificat", null);
        // Always resolves: a failure shows up as a null dossier with an optional motif rather than
        // as a rejection.
        demandes.execute(() -> {
            DemandePoste.Reponse r = DemandePoste.demander(getContext(), certificat);
            JSObject resultat = new JSObject();
            resultat.put("dossier", r.dossier == null ? JSONObject.NULL : r.dossier);
            if (r.motif != null) resultat.put("motif", r.motif);
            call.resolve(resultat);
        });
    }

    /**
     * Returns a random identifier kept for this installation; any read or write failure becomes an
     * IDENTIFIANT rejection.
     */
    @PluginMethod
    public void identifiantInstallation(PluginCall call) {
        try {
            JSObject r = new JSObject();
            r.put("identifiant", lireOuTirerIdentifiant());
            call.resolve(r);
        } catch (IOException e) {
            call.reject("identifiant d'installation non gardé", "IDENTIFIANT");
        }
    }

    /**
     * Reads the identifier from the no-backup folder, or draws a new UUID when the file is absent,
     * over 256 bytes, or holds text that fails the pattern.
     */
    private String lireOuTirerIdentifiant() throws IOException {
        synchronized (VERROU_IDENTIFIANT) {
            File dossier = getContext().getNoBackupFilesDir();
            File fichier = new File(dossier, FICHIER_IDENTIFIANT);
            // The 256-byte cap bounds the buffer; a larger file counts as invalid and is
            // overwritten below.
            if (fichier.isFile() && fichier.length() <= 256) {
                int taille = (int) fichier.length();
                byte[] octets = new byte[taille];
                try (InputStream flux = new FileInputStream(fichier)) {
                    int lu = 0;
                    // read may return fewer bytes than asked, so it loops until the file length is
                    // reached or the stream ends.
                    while (lu < taille) {
                        int n = flux.read(octets, lu, taille - lu);
                        if (n < 0) break;
                        lu += n;
                    }
                }
                // trim drops trailing newlines or spaces before the pattern check.
                String id = new String(octets, StandardCharsets.UTF_8).trim();
                if (IDENTIFIANT.matcher(id).matches()) return id;
            }

            String id = UUID.randomUUID().toString();
            // Written to a .tmp sibling, flushed with fsync, then renamed onto the final name, so
            // an interrupted write doesn't leave a half-written identifier under that name.
            File tmp = new File(fichier.getPath() + ".tmp");
            try (FileOutputStream sortie = new FileOutputStream(tmp)) {
                sortie.write(id.getBytes(StandardCharsets.UTF_8));
                sortie.getFD().sync();
            }
            // If the rename fails, the new UUID is not returned, so a caller never gets an
            // identifier that the next call would not read back.
            if (!tmp.renameTo(fichier)) {
                tmp.delete();
                throw new IOException("identifiant non gardé");
            }
            return id;
        }
    }

    // ------------------------------------------------------------------
    // APK
    // ------------------------------------------------------------------

    @PluginMethod
    public void telechargerApk(PluginCall call) {
        // Checks digest and version on the calling thread, then downloads on travaux and resolves
        // with the absolute path of an APK of this package that is newer than the installed one.
        String url = call.getString("url");
        String sha = minuscules(call.getString("sha256"));
        String version = call.getString("version", "");
        // Expected size is optional and defaults to 0, the same value preparer always passes for
        // archives.
        long taille = call.getData().optLong("taille", 0);
        // Rejected before any network use: without a well-formed digest nothing is downloaded.
        if (sha == null || !SHA.matcher(sha).matches()) {
            call.reject("empreinte SHA-256 absente : rien n'est téléchargé", "EMPREINTE");
            return;
        }
        if (!PaquetInterface.VERSION.matcher(version).matches()) {
            call.reject("version illisible", "PARAMETRE");
            return;
        }

        travaux.execute(() -> {
            File dossier = new File(getContext().getFilesDir(), DOSSIER_APK);
            // The version string becomes part of the file name, which is why it has to match
            // PaquetInterface.VERSION first.
            File fichier = new File(dossier, getContext().getPackageName() + "-" + version + ".apk");
            File tmp = new File(dossier, fichier.getName() + ".part");
            try {
                if (!dossier.isDirectory() && !dossier.mkdirs()) {
                    throw new IOException("dossier des APK impossible à créer");
                }
                // Every other file in the APK folder is deleted, keeping only this version's APK
                // and its partial download, so at most one APK is stored.
                File[] existants = dossier.listFiles();
                if (existants != null) {
                    for (File f : existants) {
                        if (!f.getName().equals(tmp.getName()) && !f.getName().equals(fichier.getName())) {
                            f.delete();
                        }
                    }
                }
                // A complete APK with the right digest is reused without downloading; a missing or
                // mismatching one is deleted and fetched again into the .part file.
                if (!fichier.isFile() || !sha.equals(Telechargement.sha256(fichier))) {
                    fichier.delete();
                    Telechargement.telecharger(url, tmp, taille,
                            (a, b) -> progression("apk", a, b), debogage());
                    // The digest is checked on the .part file before the rename, so the final name
                    // only holds bytes that matched the published digest.
                    if (!sha.equals(Telechargement.sha256(tmp))) {
                        tmp.delete();
                        call.reject("empreinte SHA-256 différente de celle publiée : APK écarté",
                                "EMPREINTE");
                        return;
                    }
                    if (!tmp.renameTo(fichier)) throw new IOException("APK impossible à ranger");
                }
                // Also runs on a reused file, so an APK that is no longer newer than the installed
                // one is deleted and refused.
                String probleme = controlerApk(fichier);
                if (probleme != null) {
                    fichier.delete();
                    call.reject(probleme, "APK");
                    return;
                }
                JSObject r = new JSObject();
                r.put("chemin", fichier.getAbsolutePath());
                call.resolve(r);
            } catch (Exception e) {
                call.reject("téléchargement interrompu : " + e.getMessage(), "RESEAU");
            }
        });
    }

    /**
     * Returns a refusal message or null. The archive must parse, carry this package name and a
     * strictly higher long versionCode: with 41 installed, an APK at 41 is refused and one at 42
     * accepted.
     */
    private String controlerApk(File apk) {
        PackageInfo info = getContext().getPackageManager().getPackageArchiveInfo(apk.getAbsolutePath(), 0);
        if (info == null) return "ce n'est pas un APK lisible";
        if (!getContext().getPackageName().equals(info.packageName)) {
            return "APK d'une autre application (" + info.packageName + ")";
        }
        if (PackageInfoCompat.getLongVersionCode(info) <= versionCodeApk()) {
            return "APK pas plus récent que celui installé";
        }
        return null;
    }

    /**
     * Checks path and digest again on travaux, since the page hands back a path it got earlier,
     * then opens the installer on the main thread.
     */
    @PluginMethod
    public void installerApk(PluginCall call) {
        String chemin = call.getString("chemin");
        String sha = minuscules(call.getString("sha256"));
        if (chemin == null || sha == null) {
            call.reject("chemin et sha256 obligatoires", "PARAMETRE");
            return;
        }
        // Contrôle de l'empreinte hors du fil principal, puis ouverture de
        // l'installateur sur le fil principal.
        travaux.execute(() -> {
            try {
                File apk = new File(chemin);
                File dossier = new File(getContext().getFilesDir(), DOSSIER_APK);
                // Canonical paths resolve .. and links; appending the separator keeps a sibling
                // such as plateforme-apk2 from matching the prefix.
                if (!apk.getCanonicalPath().startsWith(dossier.getCanonicalPath() + File.separator)
                        || !apk.isFile()) {
                    call.reject("APK introuvable : le télécharger d'abord", "APK");
                    return;
                }
                // The file may have changed since telechargerApk; a mismatch deletes it, so the
                // page has to download again.
                if (!sha.equals(Telechargement.sha256(apk))) {
                    apk.delete();
                    call.reject("empreinte SHA-256 différente : APK écarté", "EMPREINTE");
                    return;
                }
                // The activity is started from the main thread, and the call is resolved or
                // rejected there.
                principal.post(() -> ouvrirInstallateur(call, apk));
            } catch (Exception e) {
                call.reject("installation impossible : " + e.getMessage(), "APK");
            }
        });
    }

    /**
     * Two outcomes resolve: etat autorisation when the unknown-sources settings screen was opened
     * instead, and etat installateur when the system installer was launched. In the first case
     * nothing is installed, and the page has to call installerApk again once the user has allowed
     * it.
     */
    private void ouvrirInstallateur(PluginCall call, File apk) {
        Activity activite = getActivity();
        if (activite == null) {
            call.reject("application en arrière-plan", "APK");
            return;
        }
        if (!installationAutorisee()) {
            Intent autorisation = new Intent(
                    android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:" + getContext().getPackageName()));
            try {
                activite.startActivity(autorisation);
            } catch (ActivityNotFoundException e) {
                call.reject("réglage « installer des applications inconnues » introuvable",
                        "AUTORISATION");
                return;
            }
            JSObject r = new JSObject();
            r.put("etat", "autorisation");
            call.resolve(r);
            return;
        }
        try {
            // The authority must match the FileProvider declared for this package, otherwise
            // getUriForFile throws and the catch below rejects the call.
            Uri uri = FileProvider.getUriForFile(getContext(),
                    getContext().getPackageName() + ".plateforme.mobile.fichiers", apk);
            Intent intention = new Intent(Intent.ACTION_VIEW);
            intention.setDataAndType(uri, "application/vnd.android.package-archive");
            // Gives the installer temporary read access to the content URI, since the file sits in
            // private storage.
            intention.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activite.startActivity(intention);
            JSObject r = new JSObject();
            r.put("etat", "installateur");
            call.resolve(r);
        } catch (Exception e) {
            call.reject("installateur Android introuvable : " + e.getMessage(), "APK");
        }
    }

    private boolean installationAutorisee() {
        // Below API level O there is no per-app install permission to check, so it reports true.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return true;
        return getContext().getPackageManager().canRequestPackageInstalls();
    }

    // ------------------------------------------------------------------
    // Interface
    // ------------------------------------------------------------------

    @PluginMethod
    public void preparerInterface(PluginCall call) {
        // Requires the archive, manifest and signature URLs and a well-formed version; the archive
        // digest is optional here, unlike for the APK.
        String url = call.getString("archive");
        String manifeste = call.getString("manifeste");
        String signature = call.getString("signature");
        String sha = minuscules(call.getString("sha256"));
        String version = call.getString("version", "");
        if (url == null || manifeste == null || signature == null
                || !PaquetInterface.VERSION.matcher(version).matches()) {
            call.reject("archive, manifeste, signature et version obligatoires", "PARAMETRE");
            return;
        }

        travaux.execute(() -> {
            // Extraction goes to <version>.tmp and the archive to <version>.zip.part, so an
            // unfinished preparation never carries the final folder name.
            File dossier = dossierInterface(version + ".tmp");
            File zip = new File(new File(getContext().getFilesDir(), DOSSIER_INTERFACES),
                    version + ".zip.part");
            try {
                String probleme = preparer(url, manifeste, signature, sha, version, zip, dossier);
                if (probleme != null) {
                    call.reject(probleme, "INTERFACE");
                    return;
                }
                JSObject r = new JSObject();
                r.put("version", version);
                call.resolve(r);
            } catch (Exception e) {
                // Only the temporary folder is removed on an unexpected exception; refusals
                // returned by preparer have already removed what they created.
                supprimer(dossier);
                call.reject("interface non préparée : " + e.getMessage(), "RESEAU");
            }
        });
    }

    /**
     * Prépare une interface sans la donner à Capacitor. Retourne un motif de
     * refus, ou null si la version attend dans « plateforme-interface/<version> ».
     */
    private String preparer(String url, String urlManifeste, String urlSignature, String sha,
                            String version, File zip, File tmp) throws Exception {
        // Checks run cheapest first: key and verifier, then the already-prepared shortcut, then
        // the small downloads and the signature, and only then the archive itself.
        byte[] cle = clePublique();
        if (cle == null) {
            return "pas de clé publique de l'interface dans l'APK (capacitor.config.json) : "
                    + "mise à jour de l'interface impossible";
        }
        if (VerificationSignature.moyen() == VerificationSignature.Moyen.AUCUN) {
            return "vérification ed25519 indisponible sur ce téléphone : "
                    + "mise à jour par APK seulement";
        }
        SharedPreferences prefs = prefs();
        // The same version already prepared and present returns success without any network
        // access.
        if (version.equals(prefs.getString(K_PRETE, "")) && dossierInterface(version).isDirectory()) {
            return null;  // déjà téléchargée : rien à refaire
        }

        boolean debogage = debogage();
        // Size caps for the two small downloads: 4194304 bytes for the manifest and 16384 for the
        // signature JSON.
        byte[] octetsManifeste = Telechargement.lireTout(urlManifeste, 4194304, debogage);
        JSONObject jsonSignature = new JSONObject(new String(
                Telechargement.lireTout(urlSignature, 16384, debogage), "UTF-8"));
        // The signature JSON names its key; an id different from the APK's configured key is
        // refused before any verification.
        if (!VerificationSignature.idCle(cle).equals(jsonSignature.optString("cle"))) {
            return "paquet signé par une autre clé que celle de l'application : refusé";
        }
        byte[] signature;
        try {
            signature = Base64.decode(jsonSignature.optString("signature"), Base64.NO_WRAP);
        } catch (IllegalArgumentException e) {
            return "signature illisible : refusé";
        }
        // The signature covers the raw manifest bytes as downloaded, so they are checked before
        // being parsed.
        if (!VerificationSignature.verifier(cle, octetsManifeste, signature)) {
            return "signature fausse : paquet refusé";
        }
        // Parsing also receives the application name from the config; what it checks there is left
        // to PaquetInterface.
        PaquetInterface.Manifeste m = PaquetInterface.lire(octetsManifeste,
                getConfig().getString("application", ""));
        // The folder name comes from the version parameter, so it must equal the version the
        // signed manifest declares.
        if (!m.version.equals(version)) {
            return "le manifeste signé porte la version " + m.version + ", pas " + version;
        }

        String active = prefs.getString(K_ACTIVE, "");
        // With no downloaded interface active, the bundled one counts as the APK's versionName:
        // active empty and versionName 1.4 refuses manifest 1.4 and accepts 1.4.1.
        if (active.isEmpty()) active = versionNameApk();
        if (comparer(m.version, active) <= 0) {
            return "interface " + m.version + " pas plus récente que celle qui tourne"
                    + " (" + active + ")";
        }
        // An interface asking for a higher versionCode than the installed one is refused, not
        // stored for later.
        if (m.versionCodeMin > versionCodeApk()) {
            return "interface " + m.version + " : elle demande un APK plus récent"
                    + " (versionCode " + m.versionCodeMin + ")";
        }
        // Versions that failed a trial stay refused until a new APK resets the list in load.
        if (refusees().contains(m.version)) {
            return "interface " + m.version + " écartée : elle n'a pas démarré sur ce téléphone";
        }

        File parent = zip.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("dossier des interfaces impossible à créer");
        }
        // No expected size is passed for the archive; progress events carry the interface tag.
        Telechargement.telecharger(url, zip, 0, (a, b) -> progression("interface", a, b), debogage);
        // A null or empty digest skips this check.
        if (sha != null && !sha.isEmpty() && !sha.equals(Telechargement.sha256(zip))) {
            zip.delete();
            return "empreinte de l'archive différente de celle publiée : refusé";
        }
        // Leftovers of an earlier failed attempt are removed before extraction.
        supprimer(tmp);
        try {
            PaquetInterface.extraire(zip, m, tmp);
        } catch (IOException e) {
            supprimer(tmp);
            zip.delete();
            return "paquet refusé : " + e.getMessage();
        }
        // Les composants Cordova absents de l'archive sont repris de l'APK,
        // pour que les plugins natifs restent joignables depuis l'interface téléchargée.
        copierActifsCordova(tmp);
        // A leftover folder with the target name is removed first so the rename can take its
        // place; the active folder is never removed here.
        File cible = dossierInterface(version);
        if (!version.equals(prefs.getString(K_ACTIVE, ""))) supprimer(cible);
        if (!tmp.renameTo(cible)) {
            supprimer(tmp);
            throw new IOException("interface impossible à ranger");
        }
        zip.delete();

        // L'interface préparée remplace celle d'avant (qui peut déjà être l'active).
        String ancienne = prefs.getString(K_PRETE, "");
        prefs.edit().putString(K_PRETE, version).commit();
        if (!ancienne.isEmpty() && !ancienne.equals(version)
                && !ancienne.equals(prefs.getString(K_ACTIVE, ""))) {
            supprimer(dossierInterface(ancienne));
        }
        return null;
    }

    /**
     * Promotes the prepared version to active and starts its trial. maintenant defaults to true,
     * also when the argument is missing; then the page switches now and the counter starts at 1.
     * With false the switch waits for the next cold start, where load raises the counter from 0 to
     * 1, so both paths allow the same number of starts.
     */
    @PluginMethod
    public void appliquerInterface(PluginCall call) {
        boolean maintenant = Boolean.TRUE.equals(call.getBoolean("maintenant", true));
        SharedPreferences prefs = prefs();
        String prete = prefs.getString(K_PRETE, "");
        if (prete.isEmpty() || !dossierInterface(prete).isDirectory()) {
            call.reject("aucune interface préparée", "INTERFACE");
            return;
        }
        String chemin = dossierInterface(prete).getAbsolutePath();
        // The current active becomes the fallback; for a first update it is empty, so a rollback
        // returns to the bundled interface.
        prefs.edit()
                .putString(K_PRECEDENTE, prefs.getString(K_ACTIVE, ""))
                .putString(K_ACTIVE, prete)
                .putString(K_PRETE, "")
                .putBoolean(K_ESSAI, true)
                .putInt(K_DEMARRAGES, maintenant ? 1 : 0)
                .commit();
        // Capacitor's stored path is updated so a restart before pret keeps running the trial
        // version.
        ecrireCheminCapacitor(chemin);
        // Resolved before the bridge is repointed, so the answer goes back to the page that asked.
        call.resolve();

        if (maintenant) {
            armerMinuterie();
            bridge.setServerBasePath(chemin);
        }
    }

    /**
     * Drops every downloaded interface and returns to the bundled one without adding anything to
     * the refused list; the timer is cancelled first so it can't roll back on top of this.
     */
    @PluginMethod
    public void revenirInterfaceApk(PluginCall call) {
        annulerMinuterie();
        prefs().edit().putString(K_ACTIVE, "").putString(K_PRECEDENTE, "")
                .putString(K_PRETE, "").putBoolean(K_ESSAI, false)
                .putInt(K_DEMARRAGES, 0).commit();
        ecrireCheminCapacitor("");
        nettoyerInterfaces();
        call.resolve();
        // The bundled web assets are served from the public asset path; the bridge is switched
        // only after the call is resolved.
        bridge.setServerAssetPath("public");
    }

    /** Le web dit « je suis prêt » : l'interface devient durable. */
    @PluginMethod
    public void pret(PluginCall call) {
        // Outside a trial this only resolves, so the page can call it on every start.
        SharedPreferences prefs = prefs();
        if (prefs.getBoolean(K_ESSAI, false)) {
            annulerMinuterie();
            prefs.edit().putBoolean(K_ESSAI, false)
                    .putInt(K_DEMARRAGES, 0)
                    .putString(K_PRECEDENTE, "")
                    .commit();
            // Seules l'active et la préparée sont gardées.
            garderSeulement(prefs.getString(K_ACTIVE, ""), prefs.getString(K_PRETE, ""));
        }
        call.resolve();
    }

    /**
     * Replaces any pending timeout, then schedules a rollback: a configured delaiPret of 3000
     * becomes 5000, and the default 20000 gives the motif pas prête après 20 s.
     */
    private void armerMinuterie() {
        annulerMinuterie();
        int delai = Math.max(5000, getConfig().getInt("delaiPret", DELAI_PRET_DEFAUT));
        minuterie = () -> {
            // Checked again when it fires, since the trial may have ended after it was posted.
            if (prefs().getBoolean(K_ESSAI, false)) {
                // true: the bridge is repointed at once, unlike the rollback done from load.
                retourArriere("pas prête après " + (delai / 1000) + " s", true);
            }
        };
        principal.postDelayed(minuterie, delai);
    }

    private void annulerMinuterie() {
        // Set to null after removal, so a second call does nothing.
        if (minuterie != null) {
            principal.removeCallbacks(minuterie);
            minuterie = null;
        }
    }

    /**
     * Remet la précédente (ou l'embarquée). On écrit d'abord le nouvel état,
     * on repointe le bridge si demandé, et seulement ensuite on supprime la
     * version défaillante.
     */
    private void retourArriere(String motif, boolean appliquerImmediatement) {
        // The fallback is used only while its folder still exists; otherwise the bundled interface
        // is restored.
        SharedPreferences prefs = prefs();
        String active = prefs.getString(K_ACTIVE, "");
        String precedente = prefs.getString(K_PRECEDENTE, "");
        if (!precedente.isEmpty() && !dossierInterface(precedente).isDirectory()) {
            precedente = "";
        }

        List<String> refusees = refusees();
        // The failed version is added once to the refused list so preparer won't accept it again.
        if (!active.isEmpty() && !refusees.contains(active)) refusees.add(active);
        prefs.edit()
                .putString(K_ACTIVE, precedente)
                .putString(K_PRECEDENTE, "")
                .putBoolean(K_ESSAI, false)
                .putInt(K_DEMARRAGES, 0)
                .putString(K_REFUSEES, String.join(",", refusees))
                .commit();

        String chemin = precedente.isEmpty() ? "" : dossierInterface(precedente).getAbsolutePath();
        ecrireCheminCapacitor(chemin);

        if (appliquerImmediatement) {
            if (chemin.isEmpty()) bridge.setServerAssetPath("public");
            else bridge.setServerBasePath(chemin);
        }
        if (!active.isEmpty()) supprimer(dossierInterface(active));

        JSObject evenement = new JSObject();
        evenement.put("version", active);
        evenement.put("motif", motif);
        // true keeps the event for a listener added later, since a rollback from load happens
        // before the page can subscribe; version is empty when nothing downloaded was active.
        notifyListeners("interfaceRetablie", evenement, true);
    }

    // ------------------------------------------------------------------
    // Rangement
    // ------------------------------------------------------------------

    private SharedPreferences prefs() {
        // Private preferences, fetched on each call rather than kept in a field.
        return getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Capacitor reads serverBasePath from its CapWebViewSettings preferences; the synchronous
     * commit keeps it in step with this plugin's prefs.
     */
    private void ecrireCheminCapacitor(String chemin) {
        // Chemin de l'interface que Capacitor reprend au démarrage.
        getContext().getSharedPreferences("CapWebViewSettings", Context.MODE_PRIVATE)
                .edit().putString("serverBasePath", chemin).commit();
    }

    private File dossierInterface(String version) {
        // Doesn't check existence; callers use isDirectory where it matters, and the same helper
        // builds the <version>.tmp name.
        return new File(new File(getContext().getFilesDir(), DOSSIER_INTERFACES), version);
    }

    private void nettoyerInterfaces() {
        supprimer(new File(getContext().getFilesDir(), DOSSIER_INTERFACES));
    }

    private void garderSeulement(String... versions) {
        // Deletes every entry in the interfaces folder whose name isn't in versions; an empty
        // string in versions matches no entry.
        File dossier = new File(getContext().getFilesDir(), DOSSIER_INTERFACES);
        File[] entrees = dossier.listFiles();
        if (entrees == null) return;
        List<String> garder = Arrays.asList(versions);
        for (File entree : entrees) {
            if (!garder.contains(entree.getName())) supprimer(entree);
        }
    }

    private static void supprimer(File dossier) {
        // Recursive delete: listFiles returns null for a plain file, which is then deleted
        // directly; failed deletions are ignored.
        if (dossier == null || !dossier.exists()) return;
        File[] enfants = dossier.listFiles();
        if (enfants != null) for (File f : enfants) supprimer(f);
        dossier.delete();
    }

    private List<String> refusees() {
        // Splits the stored list on commas, trimming and skipping blanks, so an empty string gives
        // an empty mutable list that retourArriere can add to.
        List<String> liste = new ArrayList<>();
        for (String v : prefs().getString(K_REFUSEES, "").split(",")) {
            if (!v.trim().isEmpty()) liste.add(v.trim());
        }
        return liste;
    }

    private byte[] clePublique() {
        // The key comes from the cleInterface entry of the plugin config; null is passed on when
        // the entry is absent.
        return VerificationSignature.lirePublique(getConfig().getString("cleInterface", null));
    }

    private long versionCodeApk() {
        // Long version code of the installed package, or 0 if the lookup fails.
        try {
            return PackageInfoCompat.getLongVersionCode(
                    InternalUtils.getPackageInfo(getContext().getPackageManager(),
                            getContext().getPackageName()));
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    private String versionNameApk() {
        try {
            // versionName may be null; an empty string is returned then and on lookup failure, and
            // comparer reads an empty string as 0.
            PackageInfo info = InternalUtils.getPackageInfo(getContext().getPackageManager(),
                    getContext().getPackageName());
            return info.versionName != null ? info.versionName : "";
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    private boolean debogage() {
        // True for debuggable builds; the flag is passed to Telechargement for address checks and
        // downloads.
        return (getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    private void progression(String quoi, long recus, long total) {
        // Emits a progression event tagged apk or interface, with the received and total byte
        // counts reported by Telechargement.
        JSObject e = new JSObject();
        e.put("quoi", quoi);
        e.put("octets", recus);
        e.put("total", total);
        notifyListeners("progression", e);
    }

    private static String minuscules(String s) {
        // Locale.ROOT keeps locale rules from changing hex letters; null passes through.
        return s == null ? null : s.trim().toLowerCase(Locale.ROOT);
    }

    /** +1 si a > b, -1 si a < b, 0 si égaux. Versions « 1.12.3 » et « 1.2 ». */
    static int comparer(String a, String b) {
        // Compares dot-separated parts as numbers: 1.12.3 against 1.2 compares 12 with 2 and
        // returns 1, where a string comparison would say smaller. A missing part counts as 0, so
        // 1.2 equals 1.2.0.
        String[] ta = a.split("\\.");
        String[] tb = b.split("\\.");
        for (int i = 0, n = Math.max(ta.length, tb.length); i < n; i++) {
            long va = i < ta.length ? nombre(ta[i]) : 0;
            long vb = i < tb.length ? nombre(tb[i]) : 0;
            if (va != vb) return va < vb ? -1 : 1;
        }
        return 0;
    }

    private static long nombre(String s) {
        try {
            // A part that isn't a plain integer counts as 0, so 1.2-beta compares like 1.0.
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private void copierActifsCordova(File racine) throws IOException {
        AssetManager assets = getContext().getAssets();
        // Each name is skipped when the archive already holds it, so a packaged copy always wins
        // over the APK's.
        for (String nom : new String[]{"cordova.js", "cordova_plugins.js", "plugins"}) {
            File destination = new File(racine, nom);
            if (destination.exists()) continue;
            copierActif(assets, "public/" + nom, destination);
        }
    }

    private static void copierActif(AssetManager assets, String source, File destination)
            throws IOException {
        // AssetManager.list returns the children of a folder and an empty array for a file, so a
        // non-empty list means recurse; an empty asset folder falls through and is skipped when
        // open fails.
        String[] enfants = assets.list(source);
        if (enfants != null && enfants.length > 0) {
            if (!destination.isDirectory() && !destination.mkdirs()) {
                throw new IOException("copie des actifs impossible");
            }
            for (String enfant : enfants) {
                copierActif(assets, source + "/" + enfant, new File(destination, enfant));
            }
            return;
        }
        InputStream ouvert;
        try {
            ouvert = assets.open(source);
        } catch (IOException absent) {
            // Un actif générique peut ne pas être utilisé par cette application.
            return;
        }
        // The stream opened above joins try-with-resources, so it is closed even if creating the
        // output file fails; IOException propagates to preparer.
        try (InputStream entree = ouvert;
             OutputStream sortie = new FileOutputStream(destination)) {
            byte[] tampon = new byte[16384];
            // Copies in 16384-byte chunks until read reports the end of the stream.
            for (int lu; (lu = entree.read(tampon)) > 0; ) sortie.write(tampon, 0, lu);
        }
    }
}
