package prideria.foxantivpn.proxy.bungee;

import java.util.ArrayList;
import java.util.List;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.api.plugin.Plugin;

import prideria.foxantivpn.listeners.BungeeListener;
import prideria.foxantivpn.proxy.bungee.utils.DatabaseManager;
import prideria.foxantivpn.proxy.bungee.utils.FilesManager;
import prideria.foxantivpn.proxy.bungee.utils.FoxPlayer;

/**
 * Single shared holder for the plugin's services. Every field except verboseSenders stays null until
 * load runs, so getters called earlier return null.
 */
public enum FoxAntiVPNAPI {
    INSTANCE;

    private Plugin plugin;
    private String version;
    private FilesManager files;
    /**
     * Senders are matched with equals. The list must not change while verboseNotify is iterating,
     * or ArrayList throws ConcurrentModificationException.
     */
    private List<CommandSender> verboseSenders = new ArrayList<CommandSender>();
    private FoxPlayer foxplayer;
    protected DatabaseManager dbManager;
    private ProxyServer proxy;
    
    /**
     * The managers are created before the connection attempt, so a database failure is only logged
     * and load still finishes with dbManager set.
     */
    void load(Plugin plugin, ProxyServer proxy) {
        this.plugin = plugin;
        this.proxy = proxy;
        this.files = new FilesManager();
        this.foxplayer = new FoxPlayer();
        this.version = plugin.getDescription().getVersion();
        this.dbManager = new DatabaseManager();

        
        // The exception is swallowed so the proxy keeps starting even when MySQL cannot be
        // reached.
        try {
            this.dbManager.getConnection();
        } catch (Exception ignored) {
            proxy.getLogger().severe("You need to use MySQL to work in Bungeecord.");
            proxy.getLogger().severe("Contact our support server for assistant.");
            proxy.getLogger().severe("PLEASE, ADD MYSQL TO AVOID FUTURE ERRORS!");
            ignored.printStackTrace();
            proxy.getLogger().severe("------------------ [FoxGate] ------------------");
        }
    }

    void enable(Plugin plugin) {
        // Only entries that implement Listener are registered; anything else placed here is
        // skipped without notice.
        Object[] checks = new Object[] {
                new BungeeListener()
        };
        for (Object obj : checks) {
            if (obj instanceof Listener) {
                ProxyServer.getInstance().getPluginManager().registerListener(plugin, (Listener) obj);
            }
        }
    }

    public boolean getVerbose(CommandSender sender) {
        return verboseSenders.contains(sender);
    }

    /**
     * Each call flips membership, so two calls leave the sender as it was.
     */
    public void toggleVerbose(CommandSender sender) {
        if (getVerbose(sender)) {
            verboseSenders.remove(sender);
        } else {
            verboseSenders.add(sender);
        }
    }

    public void verboseNotify(String message) {
        for (CommandSender sender : verboseSenders) {
            sender.sendMessage(TextComponent.fromLegacyText(message));
        }
    }

    public boolean isVPN(String player, String address, String uuid, String ip) {
        return foxplayer.verifyVPN(player, address, uuid, ip);
    }
    
    /**
     * Obtiene el plugin de Bungee
     * 
     * @return Devuelve la instancia del Plugin
     */
    public Plugin getPlugin() {
        return plugin;
    }
    
    /**
     * Obtiene la clase FilesManager para acceder a los mensajes
     * 
     * @return Devuelve la instancia del FilesManager
     */
    public FilesManager getFiles() {
        return files;
    }
    
    /**
     * Obtiene la versión del plugin
     * 
     * @return String de la version instalada
     */
    public String getVersion() {
        return version;
    }
    
    /**
     * Obtiene la instancia del Gestor de la base de datos.
     * 
     * @return Devuelve la instancia de {@link DatabaseManager}
     */
    public DatabaseManager getDabatase() {
        return dbManager;
    }
    
    /**
     * Obtiene la instancia del Foxplayer
     * 
     * @return Devuelve la instancia de {@link FoxPlayer}
     */
    public FoxPlayer getFoxPlayer() {
        return foxplayer;
    }
    
    /**
     * Obtiene el proxy.
     * 
     * @return Devuelve la instancia de {@link ProxyServer}
     */
    public ProxyServer getProxy() {
        return proxy;
    }
    
}
