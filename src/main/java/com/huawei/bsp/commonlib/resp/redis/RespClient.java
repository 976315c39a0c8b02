/*
 * Builds a Lettuce Redis client and a bounded async connection pool for one resource type, over
 * either a Unix domain socket or a TLS TCP endpoint. The constructor picks the endpoint. HOFS
 * always uses a fixed socket, and so do WOODPECKER and WATCH for the manager tenant. Every other
 * case uses the resource metadata from the app version file, and goes over TCP when the
 * environment says so. Both transports try to connect up to 100 times, 500 ms apart, and throw
 * RespException if every try fails. Subclasses use the protected connectPool once the constructor
 * returns.
 */
package com.huawei.bsp.commonlib.resp.redis;

import com.huawei.bsp.commonlib.resp.exception.RespException;
import com.huawei.bsp.commonlib.resp.util.Constants;
import com.huawei.bsp.commonlib.resp.util.EnvUtil;
import com.huawei.bsp.commonlib.resp.util.ResourceType;
import com.huawei.bsp.commonlib.resp.util.SSLUtil;
import com.huawei.bsp.deploy.model.ResourceMeta;
import com.huawei.bsp.deploy.util.AppVersionUtil;
import com.huawei.bsp.deploy.util.DefaultEnvUtil;
import com.huawei.bsp.deploy.util.SystemUtil;
import com.huawei.bsp.deploy.util.serverconf.ICertificateConf;
import com.huawei.bsp.deploy.util.serverconf.NotSupportType;
import com.huawei.bsp.encrypt.cbb.CipherManager;
import com.huawei.bsp.encrypt.cbb.KeyType;
import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;
import com.huawei.bsp.util.HostUtil;

import io.lettuce.core.ClientOptions;
import io.lettuce.core.RedisClient;
import io.lettuce.core.RedisURI;
import io.lettuce.core.SslOptions;
import io.lettuce.core.TimeoutOptions;
import io.lettuce.core.api.StatefulRedisConnection;
import io.lettuce.core.codec.StringCodec;
import io.lettuce.core.support.AsyncConnectionPoolSupport;
import io.lettuce.core.support.AsyncPool;
import io.lettuce.core.support.BoundedPoolConfig;

import java.io.File;
import java.time.Duration;

import org.apache.logging.log4j.util.Strings;

/**
 * RespClient
 * 初始化client
 *
 */
public class RespClient {
    private static final OssLog LOGGER = OssLogFactory.getLogger(RespClient.class);

    /**
     * 尝试连接的次数
     */
    private static final int TRY_CONNECT_REDIS_TIME = 100;

    /**
     * 尝试连接间隔
     */
    private static final int TRY_CONNECT_REDIS_SLEEP = 500;

    /**
     * sock连接超时的时间, 60 秒
     */
    private int socketTimeout = 60;

    /**
     * client连接对象
     */
    private RedisClient client;

    /**
     * 连接resp的uds路径
     */
    private String uds = "";
    /**
     * 连接resp的IP
     */
    private String ip = "";
    /**
     * 连接resp的端口号
     */
    private int port;

    /**
     * config类
     */
    private BoundedPoolConfig poolConfig;

    /**
     * 连接池
     */
    protected AsyncPool<StatefulRedisConnection<String, String>> connectPool;

    /**
     * 设置netty的native工作目录
     */
    static {
        // Runs once when the class loads, before any client is built; a Netty native work
        // directory that is already set is left as it is, and otherwise the app share directory is
        // used if one exists.
        if (Strings.isEmpty(System.getProperty(Constants.NETTY_NATIVE_WORKDIR))) {
            if (Strings.isEmpty(DefaultEnvUtil.getAppShareDir())) {
                LOGGER.error("set netty workDir failed: env _APP_SHARE_DIR is null");
            } else {
                System.setProperty(Constants.NETTY_NATIVE_WORKDIR, DefaultEnvUtil.getAppShareDir());
            }
        }
    }

    /**
     * 相关配置初始化
     */
    public RespClient(ResourceType resourceType) throws RespException {
        // All setup happens here, and RespException is thrown when no endpoint can be resolved or
        // reached, so a constructed instance has both client and connectPool assigned.
        initRespClient(resourceType);
    }

    private void initRespClient(ResourceType resourceType) throws RespException {
        // The fixed-socket cases are checked first, so HOFS never consults the app version file.
        if (ResourceType.HOFS.equals(resourceType)) {
            initUdsClient(ResourceMeta.builder().uds(Constants.HOFS_UDS_SOCK).build(), resourceType);
        } else if (ResourceType.WOODPECKER.equals(resourceType)
            && Constants.MANAGER.equals(SystemUtil.getenv("TENANT_NAME"))) {
            // WOODPECKER uses its fixed socket only when TENANT_NAME equals the manager constant;
            // for any other tenant it falls through to the metadata path.
            initUdsClient(
                ResourceMeta.builder().uds(Constants.WOODPECKER_MANAGER_UDS_SOCK).build(), resourceType);
        } else {
            // 从文件中读取redis模块的依赖信息（连接配置）
            ResourceMeta resourceMeta = AppVersionUtil.getInstance().getResourceMeta(resourceType.getType());
            // WATCH with no metadata entry falls back to its fixed socket for the manager tenant;
            // any other missing entry throws below.
            if (null == resourceMeta && ResourceType.WATCH.getType().equals(resourceType.getType())
                && Constants.MANAGER.equals(SystemUtil.getenv("TENANT_NAME"))) {
                initUdsClient(ResourceMeta.builder().uds(Constants.WATCH_UDS_SOCK).build(), resourceType);
                return;
            }
            if (null == resourceMeta) {
                // replace puts the type name into the message; for example a type named x gives "x
                // config is invalid in appVersion file".
                throw new RespException("{} config is invalid in appVersion file".replace("{}", resourceType.getType()));
            }
            // The TCP path returns before the pool config files are loaded here; getPoolConfig
            // loads them later if the shared properties are still empty.
            if (EnvUtil.isTcpTransfer()) {
                // 如果以TCP方式连接，则从依赖信息中读取IP端口
                initTcpClient(resourceMeta, resourceType);
                return;
            }
            // 如果以UDS方式连接，则从资源申请文件中提取配置信息
            RedisDataSourceConfig.initialPoolConfig();
            // A configured socketTimeout above 0 replaces the 60-second default. It must be set
            // before initUdsClient because the URI reads it. The TCP and fixed-socket paths keep
            // 60.
            socketTimeout = RedisDataSourceConfig.getProperty(resourceType, "socketTimeout") > 0 ? RedisDataSourceConfig
                .getProperty(resourceType, "socketTimeout") : socketTimeout;
            initUdsClient(resourceMeta, resourceType);
        }
    }

    /**
     * tcp resp方式
     */
    private void initTcpClient(ResourceMeta resourceMeta, ResourceType resourceType) throws RespException {
        String ip = resourceMeta.getIp();
        int port = resourceMeta.getPort();
        // The address and port are checked before any connection attempt, and a failure throws at
        // once without entering the retry loop.
        boolean isIpInvalid = !(HostUtil.isIPV4(ip) || HostUtil.isIPV6(ip));
        if (isIpInvalid || !HostUtil.isValidPort(String.valueOf(port))) {
            throw new RespException("ip or port is invalid");
        }
        // 如果是ipv6的话，需要包成[::1]的形式才可以
        if (HostUtil.isIPV6(ip)) {
            ip = "[" + ip + "]";
        }
        // Receives the bracketed form for IPv6, and that is also the value stored in the ip field.
        getTcpConnect(ip, port, resourceType);
    }

    private void initUdsClient(ResourceMeta resourceMeta, ResourceType resourceType) throws RespException {
        String uds = resourceMeta.getUds();
        // checkUds rejects only an empty path or a directory, so a path that does not exist yet
        // still passes.
        if (!checkUds(uds)) {
            throw new RespException("uds is null or not a file");
        }
        getUdsConnect(uds, resourceType);
    }

    private void getUdsConnect(String uds, ResourceType resourceType) throws RespException {
        // The path is recorded before the loop, so in connectUDSRedis only a null client decides
        // whether a new client is built.
        this.uds = uds;
        int tryTime = 0;
        // Each failed try is followed by a 500 ms sleep, including the last one, so an unreachable
        // server costs about 50 seconds plus connect time before this throws.
        while (tryTime < TRY_CONNECT_REDIS_TIME) {
            if (connectUDSRedis(uds, resourceType)) {
                break;
            }
            ++tryTime;
            sleep(TRY_CONNECT_REDIS_SLEEP);
        }
        // tryTime reaches 100 only when every try failed, because a success breaks out with a
        // smaller count.
        if (tryTime == TRY_CONNECT_REDIS_TIME) {
            throw new RespException("connect redis service failed");
        }
    }

    private void getTcpConnect(String ip, int port, ResourceType resourceType) throws RespException {
        int tryTime = 0;
        while (tryTime < TRY_CONNECT_REDIS_TIME) {
            if (connectTcpRedis(ip, port, resourceType)) {
                break;
            }
            ++tryTime;
            sleep(TRY_CONNECT_REDIS_SLEEP);
        }
        if (tryTime == TRY_CONNECT_REDIS_TIME) {
            throw new RespException("connect redis service failed");
        }
    }

    private void sleep(long time) {
        try {
            // An interrupt is logged here, and the retry loop carries on with its next try.
            Thread.sleep(time);
        } catch (InterruptedException e) {
            LOGGER.info("sleep exception:{}",e.getMessage());
        }
    }

    /**
     * connectUDSRedis
     *
     * @param uds 连接的路径
     * @return boolean
     */
    private boolean connectUDSRedis(String uds, ResourceType resourceType) {
        try {
            // A new client is built only when none exists or the path changed; otherwise the
            // existing pool is kept and the try counts as a success.
            if (client == null || !this.uds.equals(uds)) {
                // The pool config files are read again each time a client is built, and their keys
                // are merged into the shared properties.
                RedisDataSourceConfig.initialPoolConfig();
                // 设置命令执行超时时间, 未配置时不修改
                int commandTimeout = RedisDataSourceConfig.getProperty(resourceType, "commandTimeout");
                this.uds = uds;
                // socketTimeout is in seconds and may have been raised from config by
                // initRespClient before this point.
                RedisURI redisUri = RedisURI.Builder.socket(uds).withTimeout(Duration.ofSeconds(socketTimeout)).build();
                client = RedisClient.create();
                if (commandTimeout > 0) {
                    ClientOptions option = ClientOptions.builder().
                        timeoutOptions(TimeoutOptions.builder().fixedTimeout(Duration.ofSeconds(commandTimeout)).build())
                        .build();
                    client.setOptions(option);
                }
                poolConfig = RedisDataSourceConfig.getPoolConfig(resourceType);
                // Each new pooled connection is opened by calling connectAsync on this client with
                // the UTF-8 string codec, while the pool's size and checks come from poolConfig.
                connectPool = AsyncConnectionPoolSupport.createBoundedObjectPool(
                    () -> client.connectAsync(StringCodec.UTF8, redisUri), poolConfig);
            }
            return true;
        } catch (Exception e) {
            // Any exception, including one thrown while building the pool, becomes a false return,
            // and the caller retries.
            return connectFailAction(e);
        }
    }

    private boolean connectTcpRedis(String ip, int port, ResourceType resourceType) {
        try {
            // As on the socket path, only a missing client or a changed address leads to a
            // rebuild.
            if (client == null || !ip.equals(this.ip) || port != this.port) {
                this.ip = ip;
                this.port = port;
                createTcpClient(ip, port, resourceType);
            }
            return true;
        } catch (Exception e) {
            return connectFailAction(e);
        }
    }

    private boolean connectFailAction(Exception e) {
        LOGGER.error("init client error.",  e);
        // Closes the pool and shuts down the client so a failed try keeps no open resources;
        // connectPool still holds the closed pool until a later successful build replaces it.
        if (connectPool != null) {
            connectPool.close();
        }
        if (client != null) {
            client.shutdown();
            // 置空以便下次重试时重新创建client
            client = null;
        }
        return false;
    }

    /**
     * Every exception thrown from here is caught by connectTcpRedis and leads to another try,
     * including a missing certificate configuration.
     */
    private void createTcpClient(String ip, int port, ResourceType resourceType) throws RespException {
        ICertificateConf conf;
        try {
            conf = SSLUtil.getCertificateConf();
        } catch (NotSupportType e) {
            throw new RespException(e);
        }
        // Both store passwords are read in encrypted form from the certificate configuration and
        // are decrypted with the local key only where the SSL options are built.
        String keyStorePass = conf.getProperty("server.p12", "storePass");
        String trustStorePass = conf.getProperty("trust.jks", "storePass");
        try {
            CipherManager cm = CipherManager.getInstance();
            // The truststore verifies the server certificate, and the keystore supplies this
            // client's own certificate for mutual TLS.
            ClientOptions option = ClientOptions.builder().sslOptions(SslOptions.builder()
                .truststore(new File(EnvUtil.getTrustKeystorePath()), new String(
                    cm.decryptV2(trustStorePass.toCharArray(), KeyType.LOCAL, "common_local")))
                .keystore(new File(EnvUtil.getKeystorePath()),
                    cm.decryptV2(keyStorePass.toCharArray(), KeyType.LOCAL, "common_local"))
                .build()).build();
            // withVerifyPeer(true) makes the client check the server's certificate against the
            // configured truststore.
            RedisURI redisUri = RedisURI.Builder.redis(ip, port)
                .withSsl(true).withVerifyPeer(true)
                .withTimeout(Duration.ofSeconds(socketTimeout)).build();
            client = RedisClient.create();
            client.setOptions(option);
            poolConfig = RedisDataSourceConfig.getPoolConfig(resourceType);
            connectPool = AsyncConnectionPoolSupport.createBoundedObjectPool(
                () -> client.connectAsync(StringCodec.UTF8, redisUri), poolConfig);
        } catch (Exception e) {
            LOGGER.error("asyncCommands.dispatch failed:{}",e.getClass().toString());
            throw new RespException(e);
        }
    }

    /**
     * checkUds
     *
     * @param uds uds路径
     * @return boolean
     */
    private boolean checkUds(String uds) {
        // Strings.isEmpty treats null and an empty path alike.
        if (Strings.isEmpty(uds)) {
            LOGGER.error("udsPath is null");
            return false;
        }
        File file = new File(uds);
        // Only a directory is rejected, so a missing path or a regular file passes.
        return !file.isDirectory();
    }
}
