/*
 * Fetches a fixed set of third-party jars from Maven Central: JDBC drivers, Adventure text
 * libraries, HikariCP, SLF4J, Gson, MaxMind GeoIP, Apache Commons, and the jar relocator with ASM.
 * Each jar is checked against a pinned SHA-256 and added to a class loader at run time.
 * downloadDatabases builds the folder tree and then handles each library in turn. It first tries
 * loadCache on a file already on disk, and on a miss falls back to downloadAndLoad, which fetches
 * the jar through FileDownloadTask. Both paths rewrite most jars with LibrariesRelocator into a
 * separate folder before ReflectUtil.addFileLibrary adds the chosen jar to the loader held in the
 * static classLoader field. A shared failed flag stops every later load or download once any step
 * has failed.
 */
package prideria.foxgate.proxy.common;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.logging.Logger;

/**
 * Reads path, logger and classloader from SharedFunctions. An instance carries the per-run state
 * (verbose, relocate, failed and the File fields), while classLoader is static and shared with
 * ReflectUtil.
 */
public class DownloadLibraries extends SharedFunctions {

    /**
     * Downloads one URL to one path. downloadAndLoad invokes call() directly, so the whole
     * transfer blocks the calling thread.
     */
    public static class FileDownloadTask implements Callable<Path> {
        private final String url;
        private final Path target;

        public FileDownloadTask(String url, Path target) {
            this.url = url;
            this.target = target;
        }

        /**
         * Send and file operations may throw IOException or InterruptedException, but a non-200
         * response does not throw.
         */
        @Override
        public Path call() throws Exception {
            // The old target is removed first, so after a failed or non-200 download no file
            // exists at target. The caller's hash check then fails on a missing file instead of
            // reading stale data.
            Files.deleteIfExists(target);
            // The body goes to a sibling temp file, e.g. google-gson.jar.downloading for target
            // google-gson.jar. It replaces the target only on success, so a cut-off transfer never
            // sits under the real name.
            Path tempFile = target.resolveSibling(target.getFileName() + ".downloading");
            Files.deleteIfExists(tempFile);

            HttpClient client = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(10))
                .version(HttpClient.Version.HTTP_2)
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build();

            // The 10-second request timeout bounds the wait for the response. Exceeding it makes
            // send throw, and the exception reaches the catch in downloadAndLoad.
            HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .timeout(Duration.ofSeconds(10))
                .GET()
                .build();

            // ofFile writes the body to the temp file whatever the status, so an error page can
            // land there too. Connection or I/O failures throw from send.
            HttpResponse<Path> response = client.send(request, HttpResponse.BodyHandlers.ofFile(tempFile));

            // Only a 200 publishes the file. On any other status, such as 404, the temp file stays
            // behind and target is still returned, though nothing exists there.
            if (response.statusCode() == 200) {
                Files.move(tempFile, target, StandardCopyOption.REPLACE_EXISTING);
            }

            // The path is returned even when nothing was moved, so the caller has to inspect the
            // file itself.
            return target;
        }
    }
    /**
     * Versions are spliced into the download URLs and log lines. Each *_SHA256 is the hex digest
     * the jar must match, compared ignoring case against the lowercase output of getSha256.
     * MINIMESSAGE_VERSION serves the API, key and three serializer jars, so changing it means
     * updating all their hashes.
     */
    private final String MYSQL_VERSION = "9.3.0";
    private final String MYSQL_SHA256 = "6C8E6692B521376D89BC5618C16CDEAF8C61854329F4FA25677ED08776C5BB76";
    private final String MARIADB_VERSION = "3.5.3";
    private final String MARIADB_SHA256 = "85C4BA2F221D0DFD439C26AFFBB294F784960763544263C65ABA9C2C76858706";
    private final String PostgreSQL_VERSION = "42.7.5";
    private final String PostgreSQL_SHA256 = "69020B3BD20984543E817393F2E6C01A890EF2E37A77DD11D6D8508181D079AB";
    private final String SQLITE_VERSION = "3.49.1.0";
    private final String SQLITE_SHA256 = "5C8609D2CA341DEB8C6F71778974B5BA4995C7D32D7C7C89D9392A3E72C39291";
    private final String H2_VERSION = "2.3.232";
    private final String H2_SHA256 = "8DAE62D22DB8982C3DCB3826EDB9C727C5D302063A67EEF7D63D82DE401F07D3";
    private final String JAYBIRD_VERSION = "5.0.6.java11";
    private final String JAYBIRD_SHA256 = "462547F12ACF2512951D88B8F591E83379F97C33DCC22CB9C50203344DF47F72";
    private final String MINIMESSAGE_VERSION = "4.21.0";
    private final String MINIMESSAGE_SHA256 = "51CB4878851B72633BEA1D1B5B24E8DE34614BC928AE8A1DBA96B638E9A4E8C4";
    private final String MINIMESSAGEAPI_SHA256 = "64A765760401E78D433A87DBD4CDA57016B303853C6FD1DC97087B5A3AA68133";
    private final String MINIMESSAGELEGACY_SHA256 = "9AC1B99F828458E19008F675781A0E8C8517CDFA22A1FC5BB87A7BF69554C35C";
    private final String MINIMESSAGEGSON_SHA256 = "39B51CFA9A04DF6E1D2F431D26A697ED619623696CDEB1C00A1AFD347C5CE084";
    private final String MINIMESSAGEJSON_SHA256 = "928717B2DC7645AB616617C0BD55E80A9C0358762B590A0D3C0BBE302B2E5481";
    private final String MINIMESSAGEKEY_SHA256 = "6A9398C9D402089F9DA060A56B45CAE7D58CBF199371A6D8EC1A26D8F94CC6BB";
    private final String MINIMESSAGE_SEREALIZER_VERSION = "4.3.4";
    private final String MINIMESSAGE_BUNGEECORD_SEREALIZER_SHA256 = "E1BC376C6DC7A2100016015735CE4CCC534D2B26BF5AB82AAC751C5032056C39";
    private final String EXAMINATIONAPI_VERSION = "1.3.0";
    private final String EXAMINATIONAPI_SHA256 = "C9237FFECB05428F6EFF86216246AC70CE0B47B04C08EA7CA35020FDE57F8492";
    private final String EXAMINATIONSTRING_SHA256 = "7D01FC25A4BB3AF0E1662685455F4541FBF4626216EA5846E455C1491E156B8C";
    private final String MINIMESSAGE_OPTION = "1.1.0";
    private final String MINIMESSAGEOPTION_SHA256 = "97B69B4B17DFE02217C9131AD342564CBC9AEBD04C75EB689639B5F78FD4B11C";
    private final String HIKARICP_VERSION = "6.3.0";
    private final String HIKARICP_SHA256 = "07C6344059AF30A135144209C7C8BD666B8823124422EC859864D209D4AB7CA1";
    private final String SLF4JAPI_VERSION = "2.1.0-alpha1";
    private final String SLF4JAPI_SHA256 = "9AB7FFA646202B499D05995A3EC82F31BCCB7A50345C1514D8CB42EC8CCEA353";
    private final String SLF4JJDK_SHA256 = "D13FE53259AB7BAE63511242E9FE629CFB04CDDF5B2D93F69E4C359F9E9F21A2";
    private final String GSON_VERSION = "2.13.1";
    private final String GSON_SHA256 = "94855942D4992F112946D3DE1C334E709237B8126D8130BF07807C018A4A2120";

    /**
     * Target file for each library, null until downloadDatabases or downloadDB assigns it. Both
     * loading methods read these fields: a null field makes loadCache return false and
     * downloadAndLoad return without doing anything.
     */
    private File MySQL = null;
    private File MariaDB = null;
    private File PostgreSQL = null;
    private File SQLite = null;
    private File H2 = null;
    private File JayBird = null;
    private File MiniMessage = null;
    private File MiniMessage_API = null;
    private File MiniMessage_Legacy = null;
    private File MiniMessage_Gson = null;
    private File MiniMessage_Json = null;
    private File MiniMessage_Key = null;
    private File MiniMessage_BungeeCord_Serealizer = null;
    private File ExaminationAPI = null;
    private File ExaminationString = null;
    private File MiniMessageOption = null;
    private File HikariCP = null;
    private File SLF4JAPI = null;
    private File SLF4JJDK = null;
    private File Gson = null;

    /**
     * Pins for the relocator, ASM and ASM Commons. Their hashes also act as markers that exempt
     * these three jars from relocation.
     */
    private final String JARR_VERSION = "1.7";
    private final String JARR_SHA256 = "6F7D1184E17A90788797E3B9B2E34B87FF9E02BD623851052D78709071C3BB82";
    private final String ASM_VERSION = "9.8";
    private final String ASM_SHA256 = "876EAB6A83DAECAD5CA67EB9FCABB063C97B5AEB8CF1FCA7A989ECDE17522051";
    private final String ASMCOMMONS_SHA256 = "3301A1C1CB4C59FCC5292648DAC1D7C5AED4C0F067DFBE88873B8CDFE77404F4";
    /**
     * These three files live in the relocator folder, not in FoxGate/downloaded.
     */
    private File JARR = null;
    private File ASM = null;
    private File ASMCOMMONS = null;

    /**
     * MaxMind and Apache Commons pins, used by the last four libraries in downloadDatabases.
     */
    private final String MAXMINDAPI_VERSION = "4.2.1";
    private final String MAXMINDAPI_SHA256 = "1492BF8D29F8059C9E2F6EC2CE85C5E05E2D379A366427C8923FEF124801C118";
    private final String MAXMINDDB_VERSION = "3.1.1";
    private final String MAXMINDDB_SHA256 = "16FF5F6779F1964BF814150F73A8AF1E657BD669AD9FD13040BCD406460007E1";
    private final String APACHEIO_VERSION = "2.19.0";
    private final String APACHEIO_SHA256 = "824268919B4B62F9F40F08C54381DE5993B078F58667E332D17348AE019D72B9";
    private final String APACHECOMPRESS_VERSION = "1.27.1";
    private final String APACHECOMPRESS_SHA256 = "293D80F54B536B74095DCD7EA3CF0A29BBFC3402519281332495F4420D370D16";

    private File MaxMindAPI = null;
    private File MaxMindDB = null;
    private File ApacheIO = null;
    private File ApacheCompress = null;

    /**
     * Copied from the inherited logger when the instance is built. Severe errors go through it
     * whatever verbose says.
     */
    private final Logger libLogger = logger;
    /**
     * Set by downloadDatabases. It gates the info messages in log and is passed on to relocateJar.
     */
    private boolean verbose = false;
    /**
     * Static so ReflectUtil.addFileLibrary can read it. It starts as the inherited classloader and
     * is overwritten by each downloadDatabases call, for every instance. When null, the loader of
     * ReflectUtil is used instead.
     */
    private static Object classLoader = classloader;
    /**
     * Folder for relocated copies, set by downloadDatabases and dereferenced by both loading
     * paths. Calling them before it is set throws inside their try blocks: loadCache then gives
     * false and downloadAndLoad sets failed.
     */
    private Path relocate = null;

    /**
     * Sticky error flag. Once true, loadCache returns false and downloadAndLoad returns at once
     * for every later library, and nothing in this class resets it.
     */
    protected boolean failed = false;

    /**
     * Reuses whatever loader the static field holds: the inherited one or the one from an earlier
     * call.
     */
    public void downloadDatabases(boolean verbose) {
        downloadDatabases(verbose, classLoader);
    }

    /**
     * Must run before any single-library call, because it assigns relocate and the File fields
     * those calls read.
     */
    public void downloadDatabases(boolean verbose, Object classLoader) {
        this.verbose = verbose;
        // Overwrites the static loader for all instances before any jar is added.
        DownloadLibraries.classLoader = classLoader;
        // Each folder is made with createDirectory, which needs its parent to exist, so the order
        // FoxCore, libs, FoxGate and relocator, then relocated and downloaded matters. Errors are
        // ignored and surface only later, as download or load failures.
        Path FoxCore = path.resolve("FoxCore");

        if (Files.notExists(FoxCore)) {
            try {
                Files.createDirectory(FoxCore);
            } catch (Exception e) {}
        }

        Path libs = FoxCore.resolve("libs");

        if (Files.notExists(libs)) {
            try {
                Files.createDirectory(libs);
            } catch (Exception e) {}
        }

        // relocator holds the relocator and ASM jars. FoxGate/downloaded holds the rest, and
        // FoxGate/relocated holds their relocated copies.
        Path relocator = libs.resolve("relocator");
        Path folder = libs.resolve("FoxGate");

        if (Files.notExists(folder)) {
            try {
                Files.createDirectory(folder);
            } catch (Exception e) {}
        }

        if (Files.notExists(relocator)) {
            try {
                Files.createDirectory(relocator);
            } catch (Exception e) {}
        }

        Path relocatedPath = folder.resolve("relocated");
        Path downloadLibs = folder.resolve("downloaded");

        if (Files.notExists(relocatedPath)) {
            try {
                Files.createDirectory(relocatedPath);
            } catch (Exception e) {}
        }

        if (Files.notExists(downloadLibs)) {
            try {
                Files.createDirectory(downloadLibs);
            } catch (Exception e) {}
        }

        // Stored only after the folders exist. Both loading paths build relocated file names under
        // it.
        relocate = relocatedPath;

        File downloadFolder = downloadLibs.toFile();
        File cached = relocator.toFile();
        // Each field is set before its loadCache call because loadCache picks the file from that
        // field. A missing file or bad hash falls through to a download under the same path.
        JARR = new File(cached, "jar-relocator.jar");

        // The relocator, ASM and ASM Commons come first, so they are already on the class loader
        // before relocateJar runs for the drivers and later libraries.
        if (!loadCache("JarRelocator")) {
            log("Downloading Jar Relocator library, this can take a little... (v" + JARR_VERSION + ")");
            downloadAndLoad("jarrelocator");
        }

        ASM = new File(cached, "asm.jar");

        if (!loadCache("ASM")) {
            log("Downloading ASM library, this can take a little... (v" + ASM_VERSION + ")");
            downloadAndLoad("ASM");
        }

        ASMCOMMONS = new File(cached, "asm-commons.jar");

        if (!loadCache("ASM Commons")) {
            log("Downloading ASM Commons library, this can take a little... (v" + ASM_VERSION + ")");
            downloadAndLoad("ASMCOMMONS");
        }

        // Database drivers come next and use the same download folder.
        downloadDB(downloadFolder);

        // Each library follows the same pattern: set the field, try the cache by display name, and
        // download by short key on a miss.
        MiniMessage = new File(downloadFolder, "adventure-minimessage.jar");

        if (!loadCache("Adventure MiniMessage")) {
            log("Downloading Adventure MiniMessage library, this can take a little... (v" + MINIMESSAGE_VERSION + ")");
            downloadAndLoad("minimessage");
        }

        // The Adventure jars below share MINIMESSAGE_VERSION. After a version change, any hash not
        // updated fails its check, deletes the download and sets failed for the rest of the run.
        MiniMessage_API = new File(downloadFolder, "adventure-minimessage-api.jar");

        if (!loadCache("Adventure MiniMessage API")) {
            log("Downloading Adventure MiniMessage API library, this can take a little... (v" + MINIMESSAGE_VERSION + ")");
            downloadAndLoad("minimessageapi");
        }

        MiniMessage_Gson = new File(downloadFolder, "adventure-minimessage-serializer-gson.jar");

        if (!loadCache("Adventure MiniMessage Serializer Gson")) {
            log("Downloading Adventure MiniMessage Serializer Gson library, this can take a little... (v" + MINIMESSAGE_VERSION + ")");
            downloadAndLoad("minimessagegson");
        }

        MiniMessage_Json = new File(downloadFolder, "adventure-minimessage-serializer-json.jar");

        if (!loadCache("Adventure MiniMessage Serializer JSON")) {
            log("Downloading Adventure MiniMessage Serializer JSON library, this can take a little... (v" + MINIMESSAGE_VERSION + ")");
            downloadAndLoad("minimessagejson");
        }

        MiniMessage_Legacy = new File(downloadFolder, "adventure-minimessage-serializer-legacy.jar");

        if (!loadCache("Adventure MiniMessage Serializer Legacy")) {
            log("Downloading Adventure MiniMessage Serializer Legacy library, this can take a little... (v" + MINIMESSAGE_VERSION + ")");
            downloadAndLoad("minimessagelegacy");
        }

        MiniMessage_Key = new File(downloadFolder, "adventure-minimessage-key.jar");

        if (!loadCache("Adventure MiniMessage Key")) {
            log("Downloading Adventure MiniMessage Key library, this can take a little... (v" + MINIMESSAGE_VERSION + ")");
            downloadAndLoad("minimessagekey");
        }

        MiniMessage_BungeeCord_Serealizer = new File(downloadFolder, "adventure-bungeecord-serealizer.jar");

        if (!loadCache("Adventure BungeeCord Serealizer")) {
            log("Downloading BungeeCord Serealizer library, this can take a little... (v" + MINIMESSAGE_SEREALIZER_VERSION + ")");
            downloadAndLoad("minimessagebungeecordserealizer");
        }

        ExaminationAPI = new File(downloadFolder, "adventure-examination-api.jar");

        if (!loadCache("Adventure Examination API")) {
            log("Downloading Adventure Examination API library, this can take a little... (v" + EXAMINATIONAPI_VERSION + ")");
            downloadAndLoad("examinationapi");
        }

        // The examination string jar reuses EXAMINATIONAPI_VERSION, so both hashes must move
        // together.
        ExaminationString = new File(downloadFolder, "adventure-examination-string.jar");

        if (!loadCache("Adventure Examination String")) {
            log("Downloading Adventure Examination String library, this can take a little... (v" + EXAMINATIONAPI_VERSION + ")");
            downloadAndLoad("examinationstring");
        }

        MiniMessageOption = new File(downloadFolder, "adventure-option.jar");

        if (!loadCache("Adventure Option")) {
            log("Downloading Adventure Option library, this can take a little... (v" + MINIMESSAGE_OPTION + ")");
            downloadAndLoad("minimessageoption");
        }

        HikariCP = new File(downloadFolder, "hikaricp.jar");

        if (!loadCache("HikariCP")) {
            log("Downloading HikariCP library, this can take a little... (v" + HIKARICP_VERSION + ")");
            downloadAndLoad("hikaricp");
        }

        // SLF4J API and JDK14 share SLF4JAPI_VERSION, so changing it needs both hashes updated.
        SLF4JAPI = new File(downloadFolder, "slf4j-api.jar");

        if (!loadCache("SLF4J API")) {
            log("Downloading SLF4J API library, this can take a little... (v" + SLF4JAPI_VERSION + ")");
            downloadAndLoad("slf4japi");
        }

        SLF4JJDK = new File(downloadFolder, "slf4j-jdk.jar");

        if (!loadCache("SLF4J JDK")) {
            log("Downloading SLF4J JDK14 library, this can take a little... (v" + SLF4JAPI_VERSION + ")");
            downloadAndLoad("slf4jjdk");
        }

        Gson = new File(downloadFolder, "google-gson.jar");

        if (!loadCache("Gson")) {
            log("Downloading Gson library, this can take a little... (v" + GSON_VERSION + ")");
            downloadAndLoad("gson");
        }

        // MaxMind and Apache jars go to the same download folder and are relocated like the other
        // non-exempt jars.
        MaxMindAPI = new File(downloadFolder, "maxmind-geoip-api.jar");

        if (!loadCache("MaxMind GeoIP")) {
            log("Downloading MaxMind GeoIP API library, this can take a little... (v" + MAXMINDAPI_VERSION + ")");
            downloadAndLoad("maxmindgeoip");
        }

        MaxMindDB = new File(downloadFolder, "maxmind-database.jar");

        if (!loadCache("MaxMind Database")) {
            log("Downloading MaxMind Database library, this can take a little... (v" + MAXMINDDB_VERSION + ")");
            downloadAndLoad("maxminddatabase");
        }

        ApacheIO = new File(downloadFolder, "apache-commons-io.jar");

        if (!loadCache("Apache IO")) {
            log("Downloading Apache Commons IO library, this can take a little... (v" + APACHEIO_VERSION + ")");
            downloadAndLoad("apacheio");
        }

        ApacheCompress = new File(downloadFolder, "apache-commons-compress.jar");

        if (!loadCache("Apache Compress")) {
            log("Downloading Apache Commons Compress library, this can take a little... (v" + APACHECOMPRESS_VERSION + ")");
            downloadAndLoad("apachecompress");
        }
    }

    /**
     * Public, but it relies on relocate having been set by downloadDatabases. Each driver goes
     * through the same field, loadCache, downloadAndLoad sequence. SQLite is the one driver loaded
     * unrelocated, since its hash is among the exemptions.
     */
    public void downloadDB(File downloadFolder) {
        MySQL = new File(downloadFolder, "mysql-connector-j.jar");

        if (!loadCache("MySQL Driver")) {
            log("Downloading MySQL Driver, this can take a little... (v" + MYSQL_VERSION + ")");
            downloadAndLoad("mysql");
        }

        MariaDB = new File(downloadFolder, "mariadb-driver.jar");

        if (!loadCache("MariaDB Driver")) {
            log("Downloading MariaDB Driver, this can take a little... (v" + MARIADB_VERSION + ")");
            downloadAndLoad("mariadb");
        }

        PostgreSQL = new File(downloadFolder, "postgresql-driver.jar");

        if (!loadCache("PostgreSQL Driver")) {
            log("Downloading PostgreSQL Driver, this can take a little... (v" + PostgreSQL_VERSION + ")");
            downloadAndLoad("postgresql");
        }

        SQLite = new File(downloadFolder, "sqlite-jdbc.jar");

        if (!loadCache("SQLite Driver")) {
            log("Downloading SQLite Driver, this can take a little... (v" + SQLITE_VERSION + ")");
            downloadAndLoad("sqlite");
        }

        H2 = new File(downloadFolder, "h2-driver.jar");

        if (!loadCache("H2 Driver")) {
            log("Downloading H2 Driver, this can take a little... (v" + H2_VERSION + ")");
            downloadAndLoad("h2");
        }

        JayBird = new File(downloadFolder, "jaybird-driver.jar");

        if (!loadCache("JayBird Driver")) {
            log("Downloading JayBird Driver, this can take a little... (v" + JAYBIRD_VERSION + ")");
            downloadAndLoad("jaybird");
        }
    }

    /**
     * Returns true when the named library's existing file matched its hash and was passed to the
     * class loader. It returns false for a set failed flag, an unknown name, a null field, a
     * missing file, a hash mismatch or any exception, and false tells the caller to download.
     */
    public boolean loadCache(String lib) {
        if (failed) {
            return false;
        }

        File libFile = null;
        String SHA256 = null;
        String version = null;

        // Names are matched ignoring case against fixed display strings, and each branch picks the
        // version, file and expected hash.
        if (lib.equalsIgnoreCase("mysql driver")) {
            version = MYSQL_VERSION;
            libFile = MySQL;
            SHA256 = MYSQL_SHA256;
        } else if (lib.equalsIgnoreCase("mariadb driver")) {
            version = MARIADB_VERSION;
            libFile = MariaDB;
            SHA256 = MARIADB_SHA256;
        } else if (lib.equalsIgnoreCase("postgresql driver")) {
            version = PostgreSQL_VERSION;
            libFile = PostgreSQL;
            SHA256 = PostgreSQL_SHA256;
        } else if (lib.equalsIgnoreCase("sqlite driver")) {
            version = SQLITE_VERSION;
            libFile = SQLite;
            SHA256 = SQLITE_SHA256;
        } else if (lib.equalsIgnoreCase("h2 driver")) {
            version = H2_VERSION;
            libFile = H2;
            SHA256 = H2_SHA256;
        } else if (lib.equalsIgnoreCase("jaybird driver")) {
            version = JAYBIRD_VERSION;
            libFile = JayBird;
            SHA256 = JAYBIRD_SHA256;
        } else if (lib.equalsIgnoreCase("adventure minimessage")) {
            version = MINIMESSAGE_VERSION;
            libFile = MiniMessage;
            SHA256 = MINIMESSAGE_SHA256;
        } else if (lib.equalsIgnoreCase("adventure minimessage api")) {
            version = MINIMESSAGE_VERSION;
            libFile = MiniMessage_API;
            SHA256 = MINIMESSAGEAPI_SHA256;
        } else if (lib.equalsIgnoreCase("adventure minimessage serializer gson")) {
            version = MINIMESSAGE_VERSION;
            libFile = MiniMessage_Gson;
            SHA256 = MINIMESSAGEGSON_SHA256;
        } else if (lib.equalsIgnoreCase("adventure minimessage serializer json")) {
            version = MINIMESSAGE_VERSION;
            libFile = MiniMessage_Json;
            SHA256 = MINIMESSAGEJSON_SHA256;
        } else if (lib.equalsIgnoreCase("adventure minimessage serializer legacy")) {
            version = MINIMESSAGE_VERSION;
            libFile = MiniMessage_Legacy;
            SHA256 = MINIMESSAGELEGACY_SHA256;
        } else if (lib.equalsIgnoreCase("adventure minimessage key")) {
            version = MINIMESSAGE_VERSION;
            libFile = MiniMessage_Key;
            SHA256 = MINIMESSAGEKEY_SHA256;
        } else if (lib.equalsIgnoreCase("adventure bungeecord serealizer")) {
            version = MINIMESSAGE_SEREALIZER_VERSION;
            libFile = MiniMessage_BungeeCord_Serealizer;
            SHA256 = MINIMESSAGE_BUNGEECORD_SEREALIZER_SHA256;
        } else if (lib.equalsIgnoreCase("adventure examination api")) {
            version = EXAMINATIONAPI_VERSION;
            libFile = ExaminationAPI;
            SHA256 = EXAMINATIONAPI_SHA256;
        } else if (lib.equalsIgnoreCase("adventure examination string")) {
            version = EXAMINATIONAPI_VERSION;
            libFile = ExaminationString;
            SHA256 = EXAMINATIONSTRING_SHA256;
        } else if (lib.equalsIgnoreCase("adventure option")) {
            version = MINIMESSAGE_OPTION;
            libFile = MiniMessageOption;
            SHA256 = MINIMESSAGEOPTION_SHA256;
        } else if (lib.equalsIgnoreCase("hikaricp")) {
            version = HIKARICP_VERSION;
            libFile = HikariCP;
            SHA256 = HIKARICP_SHA256;
        } else if (lib.equalsIgnoreCase("slf4j api")) {
            version = SLF4JAPI_VERSION;
            libFile = SLF4JAPI;
            SHA256 = SLF4JAPI_SHA256;
        } else if (lib.equalsIgnoreCase("slf4j jdk")) {
            version = SLF4JAPI_VERSION;
            libFile = SLF4JJDK;
            SHA256 = SLF4JJDK_SHA256;
        } else if (lib.equalsIgnoreCase("gson")) {
            version = GSON_VERSION;
            libFile = Gson;
            SHA256 = GSON_SHA256;
        } else if (lib.equalsIgnoreCase("jarrelocator")) {
            version = JARR_VERSION;
            libFile = JARR;
            SHA256 = JARR_SHA256;
        } else if (lib.equalsIgnoreCase("asm")) {
            version = ASM_VERSION;
            libFile = ASM;
            SHA256 = ASM_SHA256;
        } else if (lib.equalsIgnoreCase("asm commons")) {
            version = ASM_VERSION;
            libFile = ASMCOMMONS;
            SHA256 = ASMCOMMONS_SHA256;
        } else if (lib.equalsIgnoreCase("maxmind geoip")) {
            version = MAXMINDAPI_VERSION;
            libFile = MaxMindAPI;
            SHA256 = MAXMINDAPI_SHA256;
        } else if (lib.equalsIgnoreCase("maxmind database")) {
            version = MAXMINDDB_VERSION;
            libFile = MaxMindDB;
            SHA256 = MAXMINDDB_SHA256;
        } else if (lib.equalsIgnoreCase("asm commons")) {
            version = ASM_VERSION;
            libFile = ASMCOMMONS;
            SHA256 = ASMCOMMONS_SHA256;
        } else if (lib.equalsIgnoreCase("apache io")) {
            version = APACHEIO_VERSION;
            libFile = ApacheIO;
            SHA256 = APACHEIO_SHA256;
        } else if (lib.equalsIgnoreCase("apache compress")) {
            version = APACHECOMPRESS_VERSION;
            libFile = ApacheCompress;
            SHA256 = APACHECOMPRESS_SHA256;
        } else {
            return false;
        }

        // A field not yet assigned and a file not yet on disk both mean a download is needed.
        if (libFile == null) {
            return false;
        }

        if (!libFile.exists()) {
            return false;
        }

        try {
            // getSha256 returns null if reading fails midway. Calling equalsIgnoreCase on that
            // null throws, and the outer catch turns this into false.
            if (!getSha256(libFile).equalsIgnoreCase(SHA256)) {
                return false;
            }

            log(lib + " is already downloaded, loading now... (v" + version + ")");
            // Relocated copies are named relocated- plus the jar's name, e.g. google-gson.jar
            // becomes relocated-google-gson.jar in the relocate folder.
            File relocatedFile = new File(relocate.toFile(), "relocated-" + libFile.getName());

            // ASM, the relocator itself and SQLite are loaded without relocation
            if (!SHA256.equalsIgnoreCase(ASM_SHA256) && !SHA256.equalsIgnoreCase(JARR_SHA256) && !SHA256.equalsIgnoreCase(ASMCOMMONS_SHA256) && !SHA256.equalsIgnoreCase(SQLITE_SHA256) && !relocatedFile.exists()) {
                // Relocation runs only for non-exempt jars that have no relocated copy yet. When
                // the returned file exists, it becomes the file to load.
                File relocatedJar = LibrariesRelocator.INSTANCE.relocateJar(libFile, relocatedFile, verbose);

                if (relocatedJar.exists()) {
                    libFile = relocatedJar;
                }
            }

            // Recomputed from the current libFile. If relocation was skipped because a copy
            // already exists, this finds relocated-google-gson.jar and loads it. If libFile
            // already is the relocated jar, the name becomes relocated-relocated-google-gson.jar,
            // and libFile stays unless that file exists. Exempt jars have no copy and load as they
            // are.
            relocatedFile = new File(relocate.toFile(), "relocated-" + libFile.getName());

            if (relocatedFile.exists()) {
                libFile = relocatedFile;
            }

            // A failure to add the jar to the class loader is printed and fails the libraries.
            try {
                ReflectUtil.addFileLibrary(libFile);
            } catch (Throwable e) {
                // Even after this failure the method returns true, so the caller does not
                // download. The flag stops every later library instead.
                failed = true;
                e.printStackTrace();
            }

            log(lib + " has been loaded!");
            return true;
        } catch (Exception e) {}
        // Reached after any exception in the block above, such as a null hash or a relocation
        // error, so the caller downloads the library anew.
        return false;
    }

    /**
     * Info messages appear only when verbose is true. Error paths call libLogger.severe directly,
     * so they show either way.
     */
    public void log(String message) {
        if (verbose) {
            libLogger.info(message);
        }
    }

    /**
     * Takes the short key, such as "mysql" or "asmcommons", and not the display name used by
     * loadCache. It downloads the jar to its field's path, checks the SHA-256, relocates it unless
     * it is one of the exempt jars, and adds it to the class loader. Unknown keys and null fields
     * end silently; any failure after them sets failed.
     */
    public void downloadAndLoad(String lib) {
        // Nothing more is downloaded after an earlier failure.
        if (failed) {
            return;
        }

        try {
            String SHA256 = null;
            String link = null;
            File libFile = null;
            String name = null;
            String version = null;

            // Each key sets the download URL, the expected hash, the target field and a display
            // name used only in messages. In every URL the version appears twice: as a folder and
            // inside the file name.
            if (lib.equalsIgnoreCase("mysql")) {
                version = MYSQL_VERSION;
                link = "https://repo1.maven.org/maven2/com/mysql/mysql-connector-j/" + version + "/mysql-connector-j-" + version + ".jar";
                SHA256 = MYSQL_SHA256;
                libFile = MySQL;
                name = "MySQL Driver";
            } else if (lib.equalsIgnoreCase("mariadb")) {
                version = MARIADB_VERSION;
                link = "https://repo1.maven.org/maven2/org/mariadb/jdbc/mariadb-java-client/" + version + "/mariadb-java-client-" + version + ".jar";
                SHA256 = MARIADB_SHA256;
                libFile = MariaDB;
                name = "MariaDB Driver";
            } else if (lib.equalsIgnoreCase("postgresql")) {
                version = PostgreSQL_VERSION;
                link = "https://repo1.maven.org/maven2/org/postgresql/postgresql/" + version + "/postgresql-" + version + ".jar";
                SHA256 = PostgreSQL_SHA256;
                libFile = PostgreSQL;
                name = "PostgreSQL Driver";
            } else if (lib.equalsIgnoreCase("sqlite")) {
                version = SQLITE_VERSION;
                link = "https://repo1.maven.org/maven2/org/xerial/sqlite-jdbc/" + version + "/sqlite-jdbc-" + version + ".jar";
                SHA256 = SQLITE_SHA256;
                libFile = SQLite;
                name = "SQLite Driver";
            } else if (lib.equalsIgnoreCase("h2")) {
                version = H2_VERSION;
                link = "https://repo1.maven.org/maven2/com/h2database/h2/" + version + "/h2-" + version + ".jar";
                SHA256 = H2_SHA256;
                libFile = H2;
                name = "H2 Driver";
            } else if (lib.equalsIgnoreCase("jaybird")) {
                version = JAYBIRD_VERSION;
                link = "https://repo1.maven.org/maven2/org/firebirdsql/jdbc/jaybird/" + version + "/jaybird-" + version + ".jar";
                SHA256 = JAYBIRD_SHA256;
                libFile = JayBird;
                name = "JayBird Driver";
            } else if (lib.equalsIgnoreCase("minimessage")) {
                version = MINIMESSAGE_VERSION;
                link = "https://repo1.maven.org/maven2/net/kyori/adventure-text-minimessage/" + version + "/adventure-text-minimessage-" + version + ".jar";
                SHA256 = MINIMESSAGE_SHA256;
                libFile = MiniMessage;
                name = "Adventure MiniMessage";
            } else if (lib.equalsIgnoreCase("minimessageapi")) {
                version = MINIMESSAGE_VERSION;
                link = "https://repo1.maven.org/maven2/net/kyori/adventure-api/" + version + "/adventure-api-" + version + ".jar";
                SHA256 = MINIMESSAGEAPI_SHA256;
                libFile = MiniMessage_API;
                name = "Adventure MiniMessage API";
            } else if (lib.equalsIgnoreCase("minimessagegson")) {
                version = MINIMESSAGE_VERSION;
                link = "https://repo1.maven.org/maven2/net/kyori/adventure-text-serializer-gson/" + version + "/adventure-text-serializer-gson-" + version + ".jar";
                SHA256 = MINIMESSAGEGSON_SHA256;
                libFile = MiniMessage_Gson;
                name = "Adventure MiniMessage Serializer Gson";
            } else if (lib.equalsIgnoreCase("minimessagejson")) {
                version = MINIMESSAGE_VERSION;
                link = "https://repo1.maven.org/maven2/net/kyori/adventure-text-serializer-json/" + version + "/adventure-text-serializer-json-" + version + ".jar";
                SHA256 = MINIMESSAGEJSON_SHA256;
                libFile = MiniMessage_Json;
                name = "Adventure MiniMessage Serializer JSON";
            } else if (lib.equalsIgnoreCase("minimessagelegacy")) {
                version = MINIMESSAGE_VERSION;
                link = "https://repo1.maven.org/maven2/net/kyori/adventure-text-serializer-legacy/" + version + "/adventure-text-serializer-legacy-" + version + ".jar";
                SHA256 = MINIMESSAGELEGACY_SHA256;
                libFile = MiniMessage_Legacy;
                name = "Adventure MiniMessage Serializer Legacy";
            } else if (lib.equalsIgnoreCase("minimessagekey")) {
                version = MINIMESSAGE_VERSION;
                link = "https://repo1.maven.org/maven2/net/kyori/adventure-key/" + version + "/adventure-key-" + version + ".jar";
                SHA256 = MINIMESSAGEKEY_SHA256;
                libFile = MiniMessage_Key;
                name = "Adventure MiniMessage Key";
            } else if (lib.equalsIgnoreCase("minimessagebungeecordserealizer")) {
                version = MINIMESSAGE_SEREALIZER_VERSION;
                link = "https://repo1.maven.org/maven2/net/kyori/adventure-text-serializer-bungeecord/" + version + "/adventure-text-serializer-bungeecord-" + version + ".jar";
                SHA256 = MINIMESSAGE_BUNGEECORD_SEREALIZER_SHA256;
                libFile = MiniMessage_BungeeCord_Serealizer;
                name = "Adventure BungeeCord Serealizer";
            } else if (lib.equalsIgnoreCase("examinationapi")) {
                version = EXAMINATIONAPI_VERSION;
                link = "https://repo1.maven.org/maven2/net/kyori/examination-api/" + version + "/examination-api-" + version + ".jar";
                SHA256 = EXAMINATIONAPI_SHA256;
                libFile = ExaminationAPI;
                name = "Adventure Examination API";
            } else if (lib.equalsIgnoreCase("examinationstring")) {
                version = EXAMINATIONAPI_VERSION;
                link = "https://repo1.maven.org/maven2/net/kyori/examination-string/" + version + "/examination-string-" + version + ".jar";
                SHA256 = EXAMINATIONSTRING_SHA256;
                libFile = ExaminationString;
                name = "Adventure Examination String";
            } else if (lib.equalsIgnoreCase("minimessageoption")) {
                version = MINIMESSAGE_OPTION;
                link = "https://repo1.maven.org/maven2/net/kyori/option/" + version + "/option-" + version + ".jar";
                SHA256 = MINIMESSAGEOPTION_SHA256;
                libFile = MiniMessageOption;
                name = "Adventure Option";
            } else if (lib.equalsIgnoreCase("hikaricp")) {
                version = HIKARICP_VERSION;
                link = "https://repo1.maven.org/maven2/com/zaxxer/HikariCP/" + version + "/HikariCP-" + version + ".jar";
                SHA256 = HIKARICP_SHA256;
                libFile = HikariCP;
                name = "HikariCP";
            } else if (lib.equalsIgnoreCase("slf4japi")) {
                version = SLF4JAPI_VERSION;
                link = "https://repo1.maven.org/maven2/org/slf4j/slf4j-api/" + version + "/slf4j-api-" + version + ".jar";
                SHA256 = SLF4JAPI_SHA256;
                libFile = SLF4JAPI;
                name = "SLF4J API";
            } else if (lib.equalsIgnoreCase("slf4jjdk")) {
                version = SLF4JAPI_VERSION;
                link = "https://repo1.maven.org/maven2/org/slf4j/slf4j-jdk14/" + version + "/slf4j-jdk14-" + version + ".jar";
                SHA256 = SLF4JJDK_SHA256;
                libFile = SLF4JJDK;
                name = "SLF4J JDK";
            } else if (lib.equalsIgnoreCase("gson")) {
                version = GSON_VERSION;
                link = "https://repo1.maven.org/maven2/com/google/code/gson/gson/" + version + "/gson-" + version + ".jar";
                SHA256 = GSON_SHA256;
                libFile = Gson;
                name = "Gson";
            } else if (lib.equalsIgnoreCase("jarrelocator")) {
                version = JARR_VERSION;
                link = "https://repo1.maven.org/maven2/me/lucko/jar-relocator/" + version + "/jar-relocator-" + version + ".jar";
                SHA256 = JARR_SHA256;
                libFile = JARR;
                name = "Jar Relocator";
            } else if (lib.equalsIgnoreCase("asm")) {
                version = ASM_VERSION;
                link = "https://repo1.maven.org/maven2/org/ow2/asm/asm/" + version + "/asm-" + version + ".jar";
                SHA256 = ASM_SHA256;
                libFile = ASM;
                name = "ASM";
            } else if (lib.equalsIgnoreCase("asmcommons")) {
                version = ASM_VERSION;
                link = "https://repo1.maven.org/maven2/org/ow2/asm/asm-commons/" + version + "/asm-commons-" + version + ".jar";
                SHA256 = ASMCOMMONS_SHA256;
                libFile = ASMCOMMONS;
                name = "ASM Commons";
            } else if (lib.equalsIgnoreCase("maxmindgeoip")) {
                version = MAXMINDAPI_VERSION;
                link = "https://repo1.maven.org/maven2/com/maxmind/geoip2/geoip2/" + version + "/geoip2-" + version + ".jar";
                SHA256 = MAXMINDAPI_SHA256;
                libFile = MaxMindAPI;
                name = "MaxMind GeoIP";
            } else if (lib.equalsIgnoreCase("maxminddatabase")) {
                version = MAXMINDDB_VERSION;
                link = "https://repo1.maven.org/maven2/com/maxmind/db/maxmind-db/" + version + "/maxmind-db-" + version + ".jar";
                SHA256 = MAXMINDDB_SHA256;
                libFile = MaxMindDB;
                name = "MaxMind DB";
            } else if (lib.equalsIgnoreCase("apacheio")) {
                version = APACHEIO_VERSION;
                link = "https://repo1.maven.org/maven2/commons-io/commons-io/" + version + "/commons-io-" + version + ".jar";
                SHA256 = APACHEIO_SHA256;
                libFile = ApacheIO;
                name = "Apache Commons IO";
            } else if (lib.equalsIgnoreCase("apachecompress")) {
                version = APACHECOMPRESS_VERSION;
                link = "https://repo1.maven.org/maven2/org/apache/commons/commons-compress/" + version + "/commons-compress-" + version + ".jar";
                SHA256 = APACHECOMPRESS_SHA256;
                libFile = ApacheCompress;
                name = "Apache Commons Compress";
            } else {
                return;
            }

            // Every branch above sets link, so in practice this stops on a field that
            // downloadDatabases or downloadDB has not assigned yet.
            if (link == null || libFile == null) {
                return;
            }

            // The download writes straight to the field's path, replacing any earlier file there.
            Path libPath = libFile.toPath();

            // A download error is reported and sets failed, and the flag then skips the rest of
            // the run.
            try {
                FileDownloadTask download = new FileDownloadTask(link, libPath);
                download.call();
            } catch (Throwable e) {
                failed = true;
                libLogger.severe("Failed to downloading libraries! Tried to download '" + name + "' but an error was unexcepted.");
                libLogger.severe("");
                libLogger.severe("This could be an issue of your hosting or internet connection, before");
                libLogger.severe("report this issue in our discord server, check if your hosting doesn't");
                libLogger.severe("block connections to Maven Central and has internet connection.");
                libLogger.severe("");
                libLogger.severe("Error:" + e.getMessage());
                e.printStackTrace();
                libLogger.severe("");
                libLogger.severe(" Discord: https://discord.example/");
                libLogger.severe("  - Alt: https://discord-alt.example/");
                libLogger.severe("");
                return;
            }

            // Hashes the file at the target path. After a non-200 status that file does not exist,
            // so FileInputStream throws and the outer catch sets failed.
            String newSHA = getSha256(libFile);

            // A null hash from a read error also fails this comparison.
            if (!SHA256.equalsIgnoreCase(newSHA)) {
                // A mismatching file is deleted and the library counts as failed.
                libFile.delete();
                failed = true;
                libLogger.severe("Failed to downloading libraries! '" + name + "' does not match its SHA-256.");
                return;
            }
            File relocatedFile = null;

            // ASM, the relocator itself and SQLite are loaded without relocation
            if (SHA256.equalsIgnoreCase(ASM_SHA256) || SHA256.equalsIgnoreCase(JARR_SHA256) || SHA256.equalsIgnoreCase(ASMCOMMONS_SHA256) || SHA256.equalsIgnoreCase(SQLITE_SHA256)) {
                // Exempt jars are recognised by their expected hash and loaded straight from where
                // they were downloaded.
                relocatedFile = libFile;
            } else {
                // Recreates the relocated folder if it vanished since downloadDatabases made it.
                if (Files.notExists(relocate)) {
                    try {
                        Files.createDirectory(relocate);
                    } catch (Exception e) {}
                }

                // The name strips .jar and adds it back, giving the same relocated- name that
                // loadCache looks for. A later run therefore finds this copy through the cache
                // path.
                File relocatedTarget = new File(relocate.toFile(), "relocated-" + libFile.getName().replace(".jar", "") + ".jar");
                relocatedFile = LibrariesRelocator.INSTANCE.relocateJar(libFile, relocatedTarget, verbose);

                // If relocation produced no file, the original jar is loaded instead. Otherwise
                // the result is moved onto the target name, and move errors are ignored.
                if (!relocatedFile.exists()) {
                    relocatedFile = libFile;
                } else {
                    try {
                        Files.move(relocatedFile.toPath(), relocatedTarget.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    } catch (Exception e) {}
                }
            }

            log(name + " was downloaded, loading now... (v" + version + ")");
            // A refusal from the class loader throws here and lands in the catch below.
            ReflectUtil.addFileLibrary(relocatedFile);
            log(name + " has been loaded!");
        } catch (Throwable e) {
            // An absent download (a status other than 200) or a jar the class loader refuses.
            failed = true;
            libLogger.severe("Failed to loading libraries! Tried to load '" + lib + "': " + e);
        }
    }

    /**
     * Reads the whole file into memory, digests it with SHA-256 and returns lowercase hex. A
     * missing file throws from the FileInputStream constructor, while a read or digest error
     * returns null.
     */
    private String getSha256(File file) throws Exception {
        String SHA256 = null;
        FileInputStream fis = new FileInputStream(file);

        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();

            try {
                byte[] data = new byte[1024];
                int bytesRead;

                // read returns -1 at end of file and never 0 for a 1024-byte buffer, so the loop
                // ends only at end of file. An empty file digests zero bytes.
                while ((bytesRead = fis.read(data)) > 0) {
                    output.write(data, 0, bytesRead);
                }

                byte[] dataBytes = output.toByteArray();
                MessageDigest md = MessageDigest.getInstance("SHA-256");
                byte[] digest = md.digest(dataBytes);
                StringBuilder sb = new StringBuilder();

                for (byte b : digest) {
                    // Masking maps the signed byte into 0..255, e.g. -1 gives ff. Values under 16
                    // yield one digit, e.g. 10 gives a, so a 0 is prepended to keep two digits per
                    // byte and 64 characters in total.
                    String hex = Integer.toHexString(0xff & b);
                    if (hex.length() == 1) {
                        sb.append("0");
                    }
                    sb.append(hex);
                }

                SHA256 = sb.toString();
                output.close();
            } catch (Throwable e) {
                try {
                    output.close();
                } catch (Throwable es) {}
            }
            fis.close();
        } catch (Throwable e) {
            fis.close();
            return null;
        }
        return SHA256;
    }

    /**
     * Reflection helpers used to reach the non-public addURL method of the class loader.
     */
    public static class ReflectUtil {
        /**
         * Loads the class by name with the loader of ReflectUtil. Any exception, such as
         * ClassNotFoundException, gives null.
         */
        public static Class<?> getClass(String name) {
            try {
                return Class.forName(name);
            } catch (Exception e) {
                return null;
            }
        }

        // Reads the trusted IMPL_LOOKUP through sun.misc.Unsafe
        public static MethodHandles.Lookup getSuperLookup() throws ClassNotFoundException, IllegalAccessException, InvocationTargetException, NoSuchFieldException, NoSuchMethodException {
            // Finds the static field of Unsafe typed Unsafe, its getObject(Object,long) and
            // staticFieldOffset(Field) methods, and the IMPL_LOOKUP field of Lookup.
            Class<?> theUnsafeClaz = Class.forName("sun.misc.Unsafe");
            Field theUnsafeField = getField(theUnsafeClaz, theUnsafeClaz, true);
            Method theUnsafeGetObjectMethod = getMethod(theUnsafeClaz, "getObject", false, new Class[]{ Object.class, long.class });
            Method theUnsafeStaticFieldOffsetMethod = getMethod(theUnsafeClaz, "staticFieldOffset", false, new Class[]{ Field.class });
            Object theUnsafe = theUnsafeField.get(null);
            Field implLookup = getField(MethodHandles.Lookup.class, "IMPL_LOOKUP", false);

            // staticFieldOffset gives the offset of IMPL_LOOKUP, and getObject reads the value
            // stored there on the Lookup class without setAccessible. If sun.misc.Unsafe or these
            // members are absent, the declared exceptions propagate.
            return (MethodHandles.Lookup) theUnsafeGetObjectMethod.invoke(theUnsafe, new Object[]{ MethodHandles.Lookup.class, theUnsafeStaticFieldOffsetMethod.invoke(theUnsafe, new Object[]{ implLookup }) });
        }

        /**
         * Adds a jar to the current class loader by invoking addURL(URL) through the lookup. The
         * loader's class or a superclass must declare that method, or NoSuchMethodException
         * follows. A non-ClassLoader object in classLoader throws ClassCastException.
         */
        public static void addFileLibrary(File file) throws Throwable {
            ClassLoader classLoader = DownloadLibraries.classLoader == null ? ReflectUtil.class.getClassLoader() : (ClassLoader) DownloadLibraries.classLoader;
            MethodHandles.Lookup lookup = getSuperLookup();
            // Matched by the exact parameter list (URL), searching the runtime class and then its
            // superclasses, since the loader may inherit the method.
            Method addURL = getMethodWithParent(classLoader.getClass(), "addURL", false, URL.class);

            // unreflect on this lookup yields a callable handle even though addURL was never made
            // accessible.
            MethodHandle handle = lookup.unreflect(addURL);

            // The jar's file: URL, e.g. one pointing at relocated-google-gson.jar, is appended to
            // the loader's search path.
            handle.invoke(classLoader, file.toURI().toURL());
        }

        /**
         * Only the given class's own declared fields are searched. accessible true calls
         * setAccessible.
         */
        public static Field getField(Class<?> clazz, String name, boolean accessible) throws NoSuchFieldException {
            try {
                Field field = clazz.getDeclaredField(name);

                if (accessible) {
                    field.setAccessible(true);
                }

                return field;
            } catch (NoSuchFieldException e) {
                throw new NoSuchFieldException(name + " field in " + name);
            }
        }

        /**
         * Finds the first field whose declared type is exactly type (identity, not assignability),
         * starting at clazz and walking up the superclasses.
         */
        public static Field getField(Class<?> clazz, Class<?> type, boolean accessible) throws NoSuchFieldException {
            return getField(clazz, clazz, type, accessible);
        }

        /**
         * On a miss in clazz, the search continues in its superclass through the public overload.
         * Past the top of the hierarchy it throws NoSuchFieldException.
         */
        private static Field getField(Class<?> init, Class<?> clazz, Class<?> type, boolean accessible) throws NoSuchFieldException {
            for (Field field : clazz.getDeclaredFields()) {
                if (field.getType() != type) continue;

                if (accessible) {
                    field.setAccessible(true);
                }

                return field;
            }

            clazz = clazz.getSuperclass();

            if (clazz == null) {
                throw new NoSuchFieldException(type.getName() + " type in " + type.getName());
            }

            return getField(clazz, type, accessible);
        }

        /**
         * Only clazz's own declared methods are searched. The name is compared ignoring case, the
         * parameter types must equal classes in order and count, and the first match is returned.
         */
        public static Method getMethod(Class<?> clazz, String name, boolean accessible, Class<?>... classes) throws NoSuchMethodException {
            for (Method method : clazz.getDeclaredMethods()) {
                if (!method.getName().equalsIgnoreCase(name) || !Arrays.equals(method.getParameterTypes(), classes)) {
                    continue;
                }

                if (accessible) {
                    method.setAccessible(true);
                }

                return method;
            }

            throw new NoSuchMethodException(name + " method in " + name);
        }

        /**
         * Same matching rules, but a miss climbs the superclasses until Object has been checked,
         * then throws.
         */
        public static Method getMethodWithParent(Class<?> clazz, String name, boolean accessible, Class<?>... classes) throws NoSuchMethodException {
            for (Method method : clazz.getDeclaredMethods()) {
                if (!method.getName().equalsIgnoreCase(name) || !Arrays.equals(method.getParameterTypes(), classes)) {
                    continue;
                }

                if (accessible) {
                    method.setAccessible(true);
                }

                return method;
            }

            if (clazz != Object.class) {
                return getMethodWithParent(clazz.getSuperclass(), name, accessible, classes);
            }

            throw new NoSuchMethodException(name + " method in " + name);
        }
    }
}
