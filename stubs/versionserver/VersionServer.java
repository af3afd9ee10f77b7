package versionserver;

import java.io.File;
import java.net.InetSocketAddress;

import org.eclipse.jetty.http.content.HttpContent;
import org.eclipse.jetty.http.content.ResourceHttpContentFactory;
import org.eclipse.jetty.io.ByteBufferPool;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.util.resource.ResourceFactory;

/**
 * Stand-in for the game's version and resource server: serves the files of one folder (the
 * version XML, the APK, the resource packs) on 127.0.0.1, Range requests included, through
 * Jetty's ResourceHandler, reading each file afresh so that a file replaced on disk is served new.
 */
public class VersionServer {
	private Server server;

	public VersionServer(File root) throws Exception {
		server = new Server(new InetSocketAddress("127.0.0.1", 0));
		ResourceHandler handler = new ResourceHandler() {
			@Override
			protected HttpContent.Factory newHttpContentFactory(ByteBufferPool.Sized pool) {
				return new ResourceHttpContentFactory(getBaseResource(), getMimeTypes(), pool);
			}
		};
		handler.setBaseResource(ResourceFactory.of(handler).newResource(root.toPath()));
		server.setHandler(handler);
		server.start();
	}

	/** http://127.0.0.1:port/ */
	public String getUrl() {
		return "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/";
	}

	public void stop() throws Exception {
		server.stop();
	}
}
