/*
 * Keeps all label print setups in memory, mirrored as config_<width>_<height>.properties files in
 * the app's config folder. The single instance is built when the class loads. Its constructor
 * reads every matching file, or, if none exist, writes a default setup for the first installed
 * printer. Create, update and delete change the file first and the map second. At most one setup
 * keeps the default flag, because creating a default one clears and rewrites any earlier defaults.
 * getDefaultPrintConfig caches its answer in a shared field that these operations keep current.
 */
package cn.zentarix.printer.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * 纸张大小的配置信息内存操作工具类
 *           包括本地产纸张大小的配置文件的读取
 *           新增，更新，删除，查询。
 */
public class PrintConfigUtils {
    
    /**
     * Files are named with this prefix plus the width_height key, for example
     * config_100_150.properties.
     */
    private static final String CONFIG_PREFIX = "config_";
    
    /**
     * Keys are width_height strings in a TreeMap, so entries iterate in string order, not numeric
     * order.
     */
    private Map<String , PrintConfig> printConfigSet = Collections.synchronizedMap(new TreeMap<String , PrintConfig>());
    
    /**
     * Cached result of getDefaultPrintConfig. It is set by cancelOtherPrintDefaultSetting and
     * cleared by deletePrintConfig when its entry is removed.
     */
    private PrintConfig defaultPrintConfig = null;

    private static Logger logger = Logger.getLogger(ServerUtils.class);
    
    /**
     * Created eagerly, so the config folder is read the first time this class is used.
     */
    private static PrintConfigUtils instance = new PrintConfigUtils();

    private String userConfigPath;
    
    /**
     * Any exception below is only printed; a file that fails to load is skipped.
     */
    private PrintConfigUtils() {
        try {
        	 // 读取路径
            userConfigPath = ServerUtils.getAppPath().getAbsolutePath() + File.separator + Constants.USER_CONFIG_PATH;

            File configDir = new File(userConfigPath);
            
            // Matches names such as config_100_150.properties.
            FilenameFilter fileNameFilter = new WildcardFileFilter(CONFIG_PREFIX+"*_*"+".properties");
            // 匹配的文件名称
            File[] printProps = configDir.listFiles(fileNameFilter);
            
            if(printProps != null && printProps.length > 0){
                /* 读取配置信息 */
                for (File file : printProps) {
                    // 读取流文件
                    try (FileInputStream fis = new FileInputStream(file)) {

                        Properties prop = new Properties();
                        // 属性文件的内容为正常的面单设置内容
                        prop.load(fis);
                        // 面单的设置
                        PrintConfig printConfig = ServerUtils.getPrintConfig(prop);
                        // 以宽_高作为key
                        StringBuilder key = new StringBuilder();
                        // The key comes from the width and height inside the file, not from its
                        // name. Two files holding the same size end up as one entry, and the one
                        // read later wins.
                        key.append(printConfig.getWidth()).append("_").append(printConfig.getHeight());
                        printConfigSet.put(key.toString(), printConfig);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                
            }else {//产生默认配置
            	
                // Runs only when no matching file exists or the folder cannot be listed. The new
                // setup keeps the default 100×100 size, so it is saved as
                // config_100_100.properties.
                List<String> printNameList = ServerUtils.retrieveAllPrintName();
                if(printNameList!=null&&printNameList.size()>0){
                    PrintConfig printConfig = new PrintConfig();
                    printConfig.setPrintname(printNameList.get(0));
                    printConfig.setPaper("自定义");
                    printConfig.setDefaultSetting(true);
                    // The map is empty at this point, so the default-clearing step only caches
                    // this setup as the default before it is written.
                    createPrintConfig(printConfig);
                }

            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    public static PrintConfigUtils getInstance() {
		return instance;
	}

    /**
     * 
     * 返回打印机设置信息
     */
	public synchronized List<PrintConfig> list() {
		// A new list in key order. The PrintConfig objects in it are the same instances stored in
		// the map.
		List<PrintConfig> returnVal = new ArrayList<PrintConfig>();
		for (Map.Entry<String, PrintConfig> entry : printConfigSet.entrySet()) {
            returnVal.add(entry.getValue());
        }
        return returnVal;
    }
	
	/**
	 * 获取默认配置信息
	 */
    public synchronized PrintConfig getDefaultPrintConfig() {
    	// Cached once found; cancelOtherPrintDefaultSetting replaces it and deletePrintConfig drops it.
    	if(defaultPrintConfig!=null){
    		return defaultPrintConfig;
    	}
        
        // Returns null only when no setups are loaded at all.
        if(printConfigSet.isEmpty()){
            return null;
        }
        
        for (Map.Entry<String, PrintConfig> entry : printConfigSet.entrySet()) {
        	// 为默认打印
            if (entry.getValue().isDefaultSetting()) {
            	defaultPrintConfig = entry.getValue();
            	break;
            }
        }
        
        // 如果面单打印没有设置默认值，则取第一个
		if (defaultPrintConfig == null) {
			logger.warn("no printer is defalt. select first.");
			 // "First" follows string order, so "100_150" comes before "80_50".
			 defaultPrintConfig = printConfigSet.values().iterator().next();
		}
        return defaultPrintConfig;
    }
    
    /**
     * 获取打印机的设置信息
     */
    public PrintConfig getPrintConfig(String paperSize){
        PrintConfig p = null;
        // 没有设置，取默认
    	if(StringUtils.isEmpty(paperSize)){
    		p = getDefaultPrintConfig();
    		return p;
    	}
    	
    	
        p = printConfigSet.get(paperSize);
        
        // 配置不存在
        if(p==null){
        	logger.warn(String.format("paperSize = %s 未找到,使用默认打印设置", paperSize));
            p = getDefaultPrintConfig();
            
        }
        
        return p;
    }
	
	/**
	 * 取消其它的打印机为非默认
	 * @param newDefaultPrint
	 * @return
	 */
	private boolean cancelOtherPrintDefaultSetting(PrintConfig newDefaultPrint){
		if(!newDefaultPrint.isDefaultSetting()){
			return true;
		}
		// 设置新的面单为默认使用打印
		defaultPrintConfig = newDefaultPrint;
		// 打印配置
		Map<String, PrintConfig> tmpUpdateConfigMap = new HashMap<String , PrintConfig>(printConfigSet);
		for (Map.Entry<String, PrintConfig> entry : tmpUpdateConfigMap.entrySet()) {
	    	String tmpKey = entry.getKey();
	    	PrintConfig tmpValue = entry.getValue();
	    	if(tmpValue.isDefaultSetting()){
	    		tmpValue.setDefaultSetting(false);
	    		// 删除
	    		deletePrintConfig(tmpKey);
	    		createPrintConfig(tmpValue);
	    	}
		}
		
		return true;
		
	}
	
	/**
	 * An existing size returns false before any default flags change. Other defaults are cleared
	 * before the new file is written, so only the new setup keeps the flag.
	 */
	public synchronized boolean createPrintConfig(PrintConfig config){
		StringBuilder key = new StringBuilder();
		key.append(config.getWidth()).append("_").append(config.getHeight());
		if (printConfigSet.containsKey(key.toString())){
			return false;//已存在
		}
		
		cancelOtherPrintDefaultSetting(config);
		// 写到固定打印文件
		return createPrintConfig(config,key.toString());
	}
	
	/**
	 * The map is updated only after the properties file is stored. A write failure returns false
	 * and leaves the map unchanged. An existing file with the same id is overwritten.
	 */
	public synchronized boolean createPrintConfig(final PrintConfig config, final String id) {
        Properties prop = convertToProperties(config);
        // 打印配置路径
        StringBuilder fileName = new StringBuilder(ServerUtils.getAppPath().getAbsolutePath());
        fileName.append(File.separator).append(Constants.USER_CONFIG_PATH).append(File.separator).append(CONFIG_PREFIX).append(id)
                     .append(".properties");
        OutputStream fos = null;
        try {
            fos = new FileOutputStream(fileName.toString());
            prop.store(fos,"");
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        finally{
            try {
                // Any error while closing is ignored.
                fos.close();
            } catch (Exception e) {
            }
        }
        printConfigSet.put(id, config);
        return true;
    }
	
    /**
     * oldSize = width_height
     * @param config
     * @param oldSize
     * @return
     */
    public synchronized boolean updatePrintConfig(final PrintConfig config, final String oldSize) {
        // 如果不存在
        if (!printConfigSet.containsKey(oldSize)){
            return false; // 已不存在
        }
        // 获取新的配置
        String key = config.getId();
        // 新的和旧的不一样，并且新的面单大小已存在
        if (!StringUtils.equals(oldSize, key) && printConfigSet.containsKey(key)){
            return false;// 新的配置已存在
        }
        // 删除旧的面单设置
        deletePrintConfig(oldSize);
        // 创建新的面单设置
        return createPrintConfig(config);
    }
    
	/**
	 * @param size 配置的纸张大小
	 * @return success or not
	 */
	public synchronized boolean deletePrintConfig(String size) {
		StringBuilder fileName = new StringBuilder(ServerUtils.getAppPath().getAbsolutePath());
        fileName.append(File.separator).append(Constants.USER_CONFIG_PATH).append(File.separator).append(CONFIG_PREFIX).append(size)
                     .append(".properties");
        // the printer setting config
		File file = new File(fileName.toString());
		boolean success = file.delete();
		logger.info(String.format("删除配置 %s 操作 %s :",size,(success?"成功":"失败")));
		if(success){
			if (printConfigSet.remove(size) == defaultPrintConfig) {
				defaultPrintConfig = null;
			}
		}
		return success;
    }
    
    /**
     * Writes the printer, size, margins, paper, page-number flag (yes/no), orientation, default
     * flag (y/n) and the normalized scaling mode and rate. The pdf, postId, printNum, content and
     * pdfTool fields are not saved.
     */
    private Properties convertToProperties(PrintConfig config) {
        Properties prop = new Properties();
        // 打印机名称
        prop.setProperty("printer.n", config.getPrintname());
        // 宽度
        prop.setProperty("printer.w", String.valueOf(config.getWidth()));
        // 高度
        prop.setProperty("printer.h", String.valueOf(config.getHeight()));
        prop.setProperty("printer.l", String.valueOf(config.getLeft()));
        prop.setProperty("printer.r", String.valueOf(config.getRight()));
        prop.setProperty("printer.t", String.valueOf(config.getTop()));
        prop.setProperty("printer.b", String.valueOf(config.getBottom()));
        
        prop.setProperty("printer.paper", config.getPaper());
        prop.setProperty("printer.num", config.isPageNo() ? "yes" : "no");
        // 1-竖向打印,2-横向打印
        prop.setProperty("printer.orien", config.getOrientation() + "");

        prop.setProperty("printer.dftprt", config.isDefaultSetting() ? "y" : "n");

        // 设置缩放类型
        prop.setProperty("printer.scal", config.getPrinterScaling() + "");
        prop.setProperty("printer.rate", config.getPrinterScalingRate() + "");
        
        return prop;
        
    }
    
}
