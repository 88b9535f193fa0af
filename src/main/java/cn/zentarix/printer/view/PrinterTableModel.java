/*
 * Swing table model that shows a list of PrintConfig entries in five text columns, with one row
 * per config. Rows are kept in a Vector in display order. Callers locate rows by config id through
 * getRowIndex for removeRow and updateRow, and each change fires the matching table event so
 * attached JTables repaint only the affected row.
 */
package cn.zentarix.printer.view;

import cn.zentarix.printer.utils.PrintConfig;

import java.util.List;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

import org.apache.commons.lang.StringUtils;

/**
 * 表格模型
 * 
 */
public class PrinterTableModel extends AbstractTableModel{
	
	private static final long serialVersionUID = 3932630186526104023L;
	/**
	 * Column headers: size, printer, margins, paper and page-number flag. getColumnCount and
	 * getValueAt depend on this order.
	 */
	private String[] COLUMN_NAMES={"宽*高(mm)","打印机","上*下*左*右(mm)","纸张","打印页码?"};
	private static final Class<?>[] COLUMN_TYPES={ 
		String.class,String.class,String.class, 
		String.class, String.class 
	};
	/**
	 * Backing rows; the row index in the table equals the index in this Vector.
	 */
	private Vector<PrintConfig> rowData=new Vector<PrintConfig>();
	
	public PrinterTableModel() {
	
	}
	public PrinterTableModel(List<PrintConfig> printerList) {
		// Builds a new Vector from the given list, so later adds and removes here do not alter the
		// caller's list structure.
		rowData=new Vector<PrintConfig>(printerList);
	}
	
    @Override  
    public int getRowCount() {  
        return rowData.size();  
    }  
  
    @Override  
    public int getColumnCount() {  
        return COLUMN_NAMES.length;  
    }  
  
    @Override  
    public String getColumnName(int col) {  
        return COLUMN_NAMES[col];  
    }  
	
    @Override  
    public Object getValueAt(int rowIndex, int columnIndex) {  
        PrintConfig p = rowData.get(rowIndex);  
        switch (columnIndex) {
            case 0:  
            	// Shows width*height, for example width 210 and height 297 give "210*297", plus
            	// "(默认)" when the config is the default one.
            	StringBuilder size = new StringBuilder();
            	size.append(p.getWidth()).append("*").append(p.getHeight());
            	if(p.isDefaultSetting()) {
            		size.append("(").append("默认").append(")");
            	}
                return size.toString();  
            case 1:  
            	return p.getPrintname();  
            case 2:  
            	StringBuilder padding = new StringBuilder();
            	// Margins are shown in top*bottom*left*right order, for example top 5, bottom 5,
            	// left 10, right 10 give "5*5*10*10".
            	padding.append(p.getTop()).append("*").append(p.getBottom()).append("*")
            	.append(p.getLeft()).append("*").append(p.getRight());
            	return padding.toString();  
            case 3:  
            	return p.getPaper();  
            case 4:
            	return p.isPageNo() ? "是" : "否";
            default:  
                return "ERROR";  
        }  
    }  
  
    @Override  
    public Class<?> getColumnClass(int c) {  
        return COLUMN_TYPES[c];  
    }  
	
	public boolean addRow(PrintConfig p) {  
        boolean returnVal = rowData.add(p);  
        // After appending, the new row is always the last one, so size()-1 is passed as both the
        // first and the last inserted index.
        fireTableRowsInserted(rowData.size() - 1 ,rowData.size() - 1 );  
        return returnVal;  
    } 
	
	/**
	 * Linear search by id using a null-tolerant equals; returns -1 when no row has the id.
	 */
	private int getRowIndex(String id) {
		for (int i = 0; i < rowData.size(); i++) {
			PrintConfig p = rowData.get(i);
			if(StringUtils.equals(p.getId(), id)) {
				return i;
			}
		}
		return -1;
	}
	
	public PrintConfig getDataByRowNo(int rowNo) {
		return rowData.get(rowNo);
	}
	
	public boolean removeRow(String id) {
		int rowNo = getRowIndex(id);
        if (rowNo >= 0 && rowNo < rowData.size()) {  
            // The element is removed before the deletion event fires, so listeners already see the
            // shortened model.
            boolean returnVal = rowData.remove(rowNo) != null;  
            fireTableRowsDeleted(rowNo, rowNo);  
            return returnVal;  
        } else {  
            return false;  
        }  
    } 
    // 更新一行的数据  
    public boolean updateRow(PrintConfig p, String id) {
    	int rowNo = getRowIndex(id);
        if (rowNo >= 0 && rowNo < rowData.size()) {  
            // set returns the element it replaced, so the result is true for any existing row that
            // held a non-null config.
            boolean returnVal = rowData.set(rowNo, p) != null;  
            fireTableRowsUpdated(rowNo, rowNo);  
            return returnVal;  
        } else {  
            return false;  
        }  
    } 
}
