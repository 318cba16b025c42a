/*
 * Stand-in for the update server: a static file host that serves a folder's files over HTTP on
 * 127.0.0.1, with byte ranges (206 and Content-Range) so that a download resumes. Jetty's
 * ResourceHandler does the serving.
 */
package hote;

import java.io.File;
import java.net.InetSocketAddress;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.util.resource.ResourceFactory;

public final class ServeurMiseAJour implements AutoCloseable {

    private final Server serveur;
    /** http://127.0.0.1:port/ */
    public final String adresse;
    public final File dossier;

    /** Sert dossier sur 127.0.0.1:port (0 : un port libre). */
    public ServeurMiseAJour(File dossier, int port) throws Exception {
        this.dossier = dossier;
        serveur = new Server(new InetSocketAddress("127.0.0.1", port));
        ResourceHandler fichiers = new ResourceHandler();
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
}
