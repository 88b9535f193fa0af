/*
 * Holds one label print setup: the target printer, label width and height, four margins, paper
 * name, orientation, scaling mode and rate, the page-number flag and the default flag, plus
 * postId, printNum, content, pdf and pdfTool. PrintConfigUtils keys each instance, and names its
 * properties file, by the width_height string from getId. Changing width or height therefore
 * changes which entry the config belongs to. clone returns a field-by-field copy, which main uses
 * to derive a second setup from the first.
 */
package cn.zentarix.printer.utils;

/**
 * 打印机的配置信息
 */
public class PrintConfig implements Cloneable {
	private String printname;//打印机名字
	//面单宽度
	private int width = 100;
	//面单高度
	private int height = 100;
    private int top;
    private int bottom;
    private int left;
    private int right;
    // 缩放类型: "0-不缩放,1-缩放到可打印区域,2-自定义缩放倍率,3-缩放到指定高度和宽度"
    private int printerScaling = 3;
    // 自定义缩放倍率
    private int printerScalingRate = 100;
    private String pdf;
    private String paper = "自定义";//纸张大小
    private int orientation = 1;//1-竖向打印,2-横向打印
    private boolean pageNo;//是否打印页码
    private String postId;//当前配置的邮政渠道code
    private String printNum;//配置关联的打印机编码
    private String content;//面单内容
    private boolean defaultSetting = false;
    //PDF转换工具
    private String pdfTool;

    
	public int getPrinterScaling() {
		return printerScaling;
	}


	/**
	 * Only two modes are ever stored. 1 and 3 become 3, and any other value, including 2, becomes
	 * 0. For example, setPrinterScaling(2) makes getPrinterScaling return 0, and that normalized
	 * value is what gets saved.
	 */
	public void setPrinterScaling(int printerScaling) {
		// 1[FILL_PRINTABLE_AREA] 转为3[FILL_PRINT]
		switch(printerScaling) 
		{ 
			case 1 : 
			case 3 : 
				this.printerScaling = 3;
				break;
			default : 
				this.printerScaling = 0;
			break; 
		}
	}


	public int getPrinterScalingRate() {
		return printerScalingRate;
	}


	public void setPrinterScalingRate(int printerScalingRate) {
		this.printerScalingRate = printerScalingRate;
	}


	public PrintConfig() {
	}

	public String getContent() {
		return content;
	}


	public void setContent(String content) {
		this.content = content;
	}


	public String getPostId() {
		return postId;
	}


	public void setPostId(String postId) {
		this.postId = postId;
	}


	public String getPrintNum() {
		return printNum;
	}


	public void setPrintNum(String printNum) {
		this.printNum = printNum;
	}


	public int getTop() {
		return top;
	}


	public void setTop(int top) {
		this.top = top;
	}


	public int getBottom() {
		return bottom;
	}


	public void setBottom(int bottom) {
		this.bottom = bottom;
	}


	public int getLeft() {
		return left;
	}


	public void setLeft(int left) {
		this.left = left;
	}


	public int getRight() {
		return right;
	}


	public void setRight(int right) {
		this.right = right;
	}


	public int getWidth() {
		return width;
	}


	public void setWidth(int width) {
		this.width = width;
	}


	public int getHeight() {
		return height;
	}


	public void setHeight(int height) {
		this.height = height;
	}
	
	public String getPrintname() {
		return printname;
	}


	public void setPrintname(String printname) {
		this.printname = printname;
	}


	public String getPdf() {
		return pdf;
	}


	public void setPdf(String pdf) {
		this.pdf = pdf;
	}


	public String getPaper() {
		return paper;
	}


	public void setPaper(String paper) {
		this.paper = paper;
	}


	public boolean isPageNo() {
		return pageNo;
	}


	public void setPageNo(boolean pageNo) {
		this.pageNo = pageNo;
	}


	public boolean isDefaultSetting() {
		return defaultSetting;
	}


	public void setDefaultSetting(boolean defaultSetting) {
		this.defaultSetting = defaultSetting;
	}

	public int getOrientation() {
		return orientation;
	}


	public void setOrientation(int orientation) {
		this.orientation = orientation;
	}


	/**
	 * Lists the printer, postId, size, margins, pdf and orientation. Paper, scaling and the
	 * default flag are not included.
	 */
	@Override
	public String toString() {
		return new StringBuffer().append("打印机:").append(printname)
				.append(",ID:").append(postId)
		.append(",宽:").append(width).append(",高:").append(height).append(",左:").append(left)
		.append(",上:").append(top).append(",右:").append(right).append(",下:").append(bottom)
		.append(",pdf:").append(pdf).append(",Orien:").append(orientation).toString();
	}


	/**
	 * Gives the same width_height format that PrintConfigUtils uses for map keys and file names. A
	 * 100×150 config yields "100_150".
	 */
	public String getId() {
		StringBuilder id = new StringBuilder();
		id.append(width).append("_").append(height);
		return id.toString();
	}
	
	/**
	 * The default flag overrides the size text. A non-default 100×150 config is shown as
	 * "100*150".
	 */
	public String getName() {
		if (defaultSetting) {
			return "默认";
		}
		StringBuilder id = new StringBuilder();
		id.append(width).append("*").append(height);
		return id.toString();
	}
	
	
    public String getPdfTool()
    {
        return pdfTool;
    }


    public void setPdfTool(String pdfTool)
    {
        this.pdfTool = pdfTool;
    }
    
    /**
     * A shallow copy, but every field is either primitive or an immutable String, so setters on
     * the copy leave the original unchanged.
     */
    @Override
    public Object clone() throws CloneNotSupportedException{
    	return super.clone();
    }
    
    /**
     * Shows clone independence: p still prints height 150 and bottom 0, while p1 prints height 100
     * and bottom 10.
     */
    public static void main(String[] args) throws CloneNotSupportedException {
    	PrintConfig p = new PrintConfig();
    	p.setPaper("A4");
    	p.setPrintname("Foxprinter");
    	p.setWidth(100);
    	p.setHeight(150);
    	PrintConfig p1 = (PrintConfig)p.clone();
    	p1.setPrintname("这是测试");
    	p1.setBottom(10);
    	p1.setHeight(100);
    	System.out.println(p);
    	System.out.println(p1);
	}
}
