/*
 * Loads a JSON asset into a map of named CosConfig entries and tracks which entry is current.
 * Callers get the singleton, call init(context) to read and parse the file, and may then call
 * setEnvironment to switch. Parsing makes the entry named by the top-level "default" key current.
 * getCurrentConfig falls back to getDefaultConfig, then to any loaded entry, then to null. Load
 * and parse failures are only logged, so before init or after a failed load the lookups return
 * null.
 */
package com.fenrivia.chinawisdom.core.cos;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.syvivel.common.utils.ALog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

/**
 * COS配置管理器
 * 负责从配置文件加载配置，并根据环境切换提供不同环境的配置
 */
public class CosConfigManager {
    
    /**
     * Opened from the app's assets, not from the file system.
     */
    private static final String CONFIG_FILE_NAME = "cos_config.json";
    /**
     * This top-level key names the default entry and is never parsed as a config itself.
     */
    private static final String DEFAULT_CONFIG_KEY = "default";
    
    /**
     * Created lazily by getInstance.
     */
    private static CosConfigManager instance;
    
    /**
     * Keyed by the top-level JSON key; repeated parsing adds or overwrites entries but never
     * removes them.
     */
    private Map<String, CosConfig> configMap = new HashMap<>();
    /**
     * Stays null until a default key is parsed or setEnvironment is called.
     */
    private String currentEnvironment;
    private String defaultConfigKey;
    
    private CosConfigManager() {
        // 私有构造函数，防止外部实例化
    }
    
    /**
     * 获取单例实例
     */
    public static synchronized CosConfigManager getInstance() {
        // The method is synchronized, so concurrent first calls cannot create two instances.
        if (instance == null) {
            instance = new CosConfigManager();
        }
        return instance;
    }
    
    /**
     * 初始化COS配置管理器
     * 从assets目录加载配置文件
     */
    public void init(Context context) {
        // There is no guard against a second call; each call re-reads the file and merges it into
        // configMap.
        loadConfigFromAssets(context);
    }
    
    /**
     * 设置当前环境
     * @param environment 环境标识
     */
    public void setEnvironment(String environment) {
        // Null or empty input is ignored and keeps the previous value; the name is not checked
        // against configMap, so an unknown name only makes getCurrentConfig fall back.
        if (!TextUtils.isEmpty(environment)) {
            currentEnvironment = environment;
            ALog.d("COS配置环境切换到: " + environment);
        }
    }
    
    /**
     * 获取当前环境的配置
     * @return 当前环境的配置
     */
    public CosConfig getCurrentConfig() {
        // HashMap accepts a null key, so an unset environment simply misses and takes the default
        // path.
        CosConfig config = configMap.get(currentEnvironment);
        if (config == null) {
            ALog.w("未找到环境 " + currentEnvironment + " 的配置，使用默认配置");
            config = getDefaultConfig();
        }
        return config;
    }
    
    /**
     * 获取默认配置
     * @return 默认配置
     */
    public CosConfig getDefaultConfig() {
        // 先尝试使用默认配置键
        if (!TextUtils.isEmpty(defaultConfigKey)) {
            // A default key whose entry failed to parse or was missing falls through to the loop
            // below.
            CosConfig config = configMap.get(defaultConfigKey);
            if (config != null) {
                return config;
            }
        }
        
        // 如果没有默认配置键或找不到对应配置，使用第一个配置
        for (CosConfig config : configMap.values()) {
            // Returns the first value in HashMap iteration order, which is not file order, so with
            // several entries and no usable default the choice is unspecified.
            return config;
        }
        
        ALog.e("未找到任何可用的COS配置");
        // Callers in CosPathUtils dereference this result without a null check.
        return null;
    }
    
    /**
     * 获取指定环境的配置
     * @param environment 环境标识
     * @return 指定环境的配置
     */
    public CosConfig getConfig(String environment) {
        // Unlike getCurrentConfig, there is no fallback: an unknown or null name gives null.
        return configMap.get(environment);
    }
    
    /**
     * 从assets目录加载配置文件
     */
    private void loadConfigFromAssets(Context context) {
        try {
            // A missing asset raises IOException and is only logged, leaving configMap empty.
            InputStream inputStream = context.getAssets().open(CONFIG_FILE_NAME);
            String jsonContent = readInputStream(inputStream);
            parseConfigJson(jsonContent);
            ALog.d("COS配置加载成功");
        } catch (IOException e) {
            ALog.e("加载COS配置文件失败: " + e.getMessage());
        }
    }
    
    /**
     * 解析JSON配置内容
     */
    private void parseConfigJson(String jsonContent) {
        try {
            // Malformed JSON or a root that is not an object throws here and is caught at the
            // outer handler.
            JsonObject rootObject = new JsonParser().parse(jsonContent).getAsJsonObject();
            
            // 获取默认配置键
            if (rootObject.has(DEFAULT_CONFIG_KEY)) {
                // A "default" value that is not a primitive throws before the loop, so no entries
                // are loaded at all.
                defaultConfigKey = rootObject.get(DEFAULT_CONFIG_KEY).getAsString();
                ALog.d("默认COS配置环境: " + defaultConfigKey);
            }
            
            // 解析各环境配置
            Gson gson = new Gson();
            for (Map.Entry<String, JsonElement> entry : rootObject.entrySet()) {
                String environment = entry.getKey();
                
                // 跳过默认配置键
                if (DEFAULT_CONFIG_KEY.equals(environment)) {
                    continue;
                }
                
                // 解析环境配置
                if (entry.getValue().isJsonObject()) {
                    try {
                        // Gson uses the no-argument constructor, so fields absent from the JSON
                        // keep their initial values, such as useHttps = true and a 1 MiB slice
                        // size.
                        CosConfig config = gson.fromJson(entry.getValue(), CosConfig.class);
                        if (config != null) {
                            configMap.put(environment, config);
                            ALog.d("加载COS配置: " + environment);
                        }
                    } catch (Exception e) {
                        // The per-entry catch lets one bad entry fail without stopping the others.
                        ALog.e("解析配置 " + environment + " 失败: " + e.getMessage());
                    }
                }
            }
            
            // 如果有默认配置键，将当前环境设置为默认环境
            if (!TextUtils.isEmpty(defaultConfigKey)) {
                // Reset on every parse, so a second init undoes an earlier setEnvironment, even
                // when the default key has no loaded entry.
                currentEnvironment = defaultConfigKey;
            }
        } catch (Exception e) {
            ALog.e("解析COS配置JSON失败: " + e.getMessage());
        }
    }
    
    /**
     * 读取输入流内容
     */
    private String readInputStream(InputStream inputStream) throws IOException {
        StringBuilder stringBuilder = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
        String line;
        while ((line = reader.readLine()) != null) {
            // readLine drops line breaks, so lines are joined without separators, which JSON
            // tolerates.
            stringBuilder.append(line);
        }
        reader.close();
        inputStream.close();
        return stringBuilder.toString();
    }
    
    /**
     * 获取所有环境配置
     * @return 所有环境的配置Map
     */
    public Map<String, CosConfig> getAllConfigs() {
        // Only the map is copied; the CosConfig objects are shared and stay mutable through their
        // setters.
        return new HashMap<>(configMap);
    }
    
    /**
     * 获取当前环境标识
     * @return 当前环境标识
     */
    public String getCurrentEnvironment() {
        return currentEnvironment;
    }
    
    /**
     * 获取默认配置键
     * @return 默认配置键
     */
    public String getDefaultConfigKey() {
        return defaultConfigKey;
    }
}
