package com.galnolor.irkit.markuptool;

import android.content.Context;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import javax.imageio.ImageIO;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.command.CommandFactoryFactory;
import org.apache.ftpserver.ftplet.DefaultFtpReply;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpFile;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

/**
 * An FTP server with explicit TLS on 127.0.0.1 and a free port, one user ("user", "secret"), and
 * a home folder laid out as the app expects: /labeling/&lt;project&gt;/...
 */
public class FtpTestServer {
    /**
     * Shared by the server's only account and by saveConnection, so the app logs in with exactly
     * what the server accepts.
     */
    public static final String USER = "user", PASSWORD = "secret";
    /**
     * Root of the account's file system; file() resolves paths below its labeling folder, and a
     * new server can be built on the same folder to serve the same content again.
     */
    public final File home;
    /**
     * The real listening port, known only after start because the listener was asked for port 0.
     */
    public final int port;
    private final FtpServer server;
    /** Names added to every NLST answer, as a hostile server could send them. */
    public final List<String> extraNames = new CopyOnWriteArrayList<>();
    /** While set, a RETR of a path ending in holdName waits for this latch. */
    public volatile CountDownLatch hold;
    /**
     * Compared with endsWith against the download argument, and only consulted while hold is
     * non-null.
     */
    public volatile String holdName;

    /**
     * Everything is set on the factory before createServer: listener, user manager, command
     * factory and ftplets. Only after start does the listener report its bound port.
     */
    public FtpTestServer(File home) throws FtpException {
        this.home = home;
        FtpServerFactory serverFactory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        // Port 0 lets the system choose a free port, so repeated runs don't clash.
        listener.setPort(0);
        SslConfigurationFactory ssl = new SslConfigurationFactory();
        // The key store is read from target/ftp.jks, relative to the process's working folder.
        ssl.setKeystoreFile(new File("target/ftp.jks"));
        ssl.setKeystorePassword("password");
        listener.setSslConfiguration(ssl.createSslConfiguration());
        // Explicit TLS means clients connect in plain text and upgrade with AUTH, rather than
        // opening with a TLS handshake.
        listener.setImplicitSsl(false);
        serverFactory.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName(USER);
        user.setPassword(PASSWORD);
        user.setHomeDirectory(home.getAbsolutePath());
        // WritePermission lets the app upload its commits into the home folder.
        user.setAuthorities(List.of(new WritePermission()));
        serverFactory.setUserManager(new PropertiesUserManagerFactory().createUserManager());
        // The user is saved into the manager the factory now holds, so logins are checked against
        // this account.
        serverFactory.getUserManager().save(user);
        CommandFactoryFactory commands = new CommandFactoryFactory();
        // The replacement NLST lists the working folder's entries followed by extraNames, letting
        // tests feed names a real server might send.
        commands.addCommand("NLST", (session, context, request) -> {
            // Clears per-command session state first, as the built-in commands do.
            session.resetState();
            StringBuilder names = new StringBuilder();
            // Each name ends with CRLF, the line ending FTP listings use; subfolders appear too,
            // since listFiles returns them.
            for (FtpFile file : session.getFileSystemView().getWorkingDirectory().listFiles()) names.append(file.getName()).append("\r\n");
            for (String name : extraNames) names.append(name).append("\r\n");
            // Reached only when the folder is empty and no extra names are set. The data
            // connection is still closed so it isn't left waiting.
            if (names.length() == 0) {
                // an empty folder has no listing, as many servers answer it
                session.write(new DefaultFtpReply(450, "No files found"));
                session.getDataConnection().closeDataConnection();
                return;
            }
            // The 150 reply goes out before data flows and 226 after it. A failed transfer answers
            // 425 instead, and on either path the finally block closes the data connection.
            session.write(new DefaultFtpReply(150, "Names follow"));
            try {
                session.getDataConnection().openConnection().transferToClient(session.getFtpletSession(), names.toString());
                session.write(new DefaultFtpReply(226, "Done"));
            } catch (Exception e) {
                session.write(new DefaultFtpReply(425, "No data connection"));
            } finally {
                session.getDataConnection().closeDataConnection();
            }
        });
        serverFactory.setCommandFactory(commands.createCommandFactory());
        // A single ftplet named hold intercepts the start of every download.
        serverFactory.setFtplets(new HashMap<>(Map.of("hold", new DefaultFtplet() {
            @Override
            public FtpletResult onDownloadStart(FtpSession session, FtpRequest request) throws FtpException {
                // hold is read once into a local, so the null check and the await use the same
                // latch even if a test clears the field in between.
                CountDownLatch latch = hold;
                try {
                    // The await blocks this session's thread, so the app's download stays in
                    // progress until the test counts the latch down. For example, holdName
                    // "one.jpg" matches "x/one.jpg" but also "lone.jpg".
                    if (latch != null && request.getArgument().endsWith(holdName)) latch.await();
                } catch (InterruptedException e) {
                    // Interruption is wrapped in FtpException to fit the ftplet's signature.
                    throw new FtpException(e);
                }
                // DEFAULT lets the normal RETR go ahead once any wait is over.
                return FtpletResult.DEFAULT;
            }
        })));
        server = serverFactory.createServer();
        server.start();
        // Read after start, when the listener has bound the port it was asked for as 0.
        port = serverFactory.getListener("default").getPort();
    }

    /** Saves this server as the app's connection, as a successful login does. */
    public void saveConnection(Context app) {
        // Host and port go in as a two-element string array, and saveConnectionInfo stores them
        // with the credentials for the app's later connections.
        new ProjectsManager(app, new String[]{"127.0.0.1", String.valueOf(port)}, USER, PASSWORD).saveConnectionInfo();
    }

    public void stop() {
        server.stop();
    }

    /**
     * Maps a project-relative path into the served tree; for example, "cars/main.json" becomes
     * home/labeling/cars/main.json.
     */
    public File file(String path) {
        return new File(home, "labeling/" + path);
    }

    /** main.json of a project; each class is {name, RRGGBB colour, description, sample image}. */
    public void project(String name, boolean link, String[]... classes) throws IOException {
        // The project's display name is the folder name plus " project", so "cars" shows as "cars
        // project", which LabelingTest looks for in the grid.
        StringBuilder json = new StringBuilder("{\"name\": \"" + name + " project\", \"link\": " + link + ", \"classes\": [");
        for (int i = 0; i < classes.length; i++) {
            String[] c = classes[i];
            // Classes after the first are preceded by ", ", and each class array is read at
            // indices 0 to 3, so it needs four entries.
            json.append(i == 0 ? "" : ", ").append("{\"name\": \"").append(c[0]).append("\", \"color\": \"").append(c[1])
                    .append("\", \"description\": \"").append(c[2]).append("\", \"image\": \"").append(c[3]).append("\"}");
            // A non-empty sample image name also gets a 40 x 30 JPEG at that path inside the
            // project folder.
            if (!c[3].isEmpty()) jpeg(name + "/" + c[3], 40, 30);
        }
        write(name + "/main.json", json.append("]}").toString());
    }

    public void write(String path, String text) throws IOException {
        File file = file(path);
        // Parent folders are created first so that nested paths can be written into a fresh home.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Fills the whole picture with one colour and puts an orange rectangle over the central half
     * in each direction; for example, 40 x 30 gives a 20 x 15 block at (10, 7) by integer
     * division.
     */
    public static void jpeg(File file, int width, int height) throws IOException {
        file.getParentFile().mkdirs();
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0x3366AA));
        g.fillRect(0, 0, width, height);
        g.setColor(Color.ORANGE);
        g.fillRect(width / 4, height / 4, width / 2, height / 2);
        g.dispose();
        // Written as JPEG through ImageIO, so pixel values are lossy but the size is exact.
        ImageIO.write(image, "jpg", file);
    }

    /**
     * The instance form resolves the path under labeling/ before writing.
     */
    public void jpeg(String path, int width, int height) throws IOException {
        jpeg(file(path), width, height);
    }

    /** A Pascal VOC annotation with one box per {class, xmin, ymin, xmax, ymax}. */
    public static String voc(String filename, int width, int height, Object[]... boxes) {
        // Builds the XML by plain concatenation, with folder images and depth 3. Each box array is
        // read as name, xmin, ymin, xmax, ymax; for example, {"car", 40, 30, 200, 150} becomes an
        // object named car with those four bndbox values.
        StringBuilder xml = new StringBuilder("<annotation><folder>images</folder><filename>" + filename + "</filename>"
                + "<size><width>" + width + "</width><height>" + height + "</height><depth>3</depth></size>");
        for (Object[] b : boxes) {
            xml.append("<object><name>").append(b[0]).append("</name><bndbox><xmin>").append(b[1]).append("</xmin><ymin>")
                    .append(b[2]).append("</ymin><xmax>").append(b[3]).append("</xmax><ymax>").append(b[4])
                    .append("</ymax></bndbox></object>");
        }
        return xml.append("</annotation>").toString();
    }
}
