/*
 * Holds one environment's COS settings (bucket, region, optional custom domain, upload prefixes
 * and upload tuning flags) and turns an object path into a public URL. getAccessUrl picks the
 * scheme from useHttps and asks getAccessDomain for the host, which prefers customDomain and
 * otherwise builds the default host from bucket and region.
 */
package com.fenrivia.chinawisdom.core.cos;

import android.text.TextUtils;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * COS配置实体类
 */
@Getter
@Setter
@ToString
@EqualsAndHashCode
@NoArgsConstructor
@AllArgsConstructor
public class CosConfig {
    
    /**
     * 存储桶名称
     */
    private String bucket;
    
    /**
     * 地域信息
     */
    private String region;
    
    /**
     * 自定义域名
     */
    private String customDomain;
    
    /**
     * 是否使用HTTPS
     */
    private boolean useHttps = true;
    
    /**
     * 临时密钥接口路径
     */
    private String tempTokenPath;
    
    /**
     * 音频上传路径前缀
     */
    private String audioUploadPathPrefix;
    
    /**
     * 图片上传路径前缀
     */
    private String imageUploadPathPrefix;
    
    /**
     * 分片上传大小（字节）
     */
    private long sliceSizeForUpload = 1024 * 1024;
    
    /**
     * 复制对象分片大小（字节）
     */
    private long divisionForCopy = 1024 * 1024;
    
    /**
     * 是否强制使用简单上传
     */
    private boolean forceSimpleUpload = true;
    
    /**
     * 是否启用CRC64校验
     */
    private boolean verifyCRC64 = true;
    
    /**
     * 是否开启debug日志
     */
    private boolean debuggable = true;

    /**
     * 获取访问域名
     * @return 完整的访问域名
     */
    public String getAccessDomain() {
        // 如果有自定义域名，优先使用自定义域名
        if (!TextUtils.isEmpty(customDomain)) {
            // Returned unchanged, so customDomain must hold only a host: getAccessUrl puts the
            // scheme in front of it and a "/" after it.
            return customDomain;
        }
        
        // 否则使用默认的COS域名
        return bucket + ".cos." + region + ".myqcloud.com";
    }
    
    /**
     * 获取访问URL
     * @param cosPath COS对象路径
     * @return 完整的访问URL
     */
    public String getAccessUrl(String cosPath) {
        // A null or empty path gives "" rather than a URL for the bucket root.
        if (TextUtils.isEmpty(cosPath)) {
            return "";
        }
        
        String protocol = useHttps ? "https://" : "http://";
        return protocol + getAccessDomain() + "/" + cosPath;
    }
}
