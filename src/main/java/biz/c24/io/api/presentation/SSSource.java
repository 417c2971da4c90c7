package biz.c24.io.api.presentation;

import biz.c24.io.api.data.Attribute;
import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.DataComponent;
import biz.c24.io.api.data.Element;

import java.io.IOException;
import java.math.BigDecimal;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellReference;

/**
 * Reads data objects from the first sheet of an Excel workbook (.xls). Each simple value is read
 * from the cell named by its component's SS offset (such as B3), further occurrences from the rows
 * below it up to the first empty cell; components without an offset are skipped.
 */
public class SSSource extends Source
{
    /**
     * @param element the element of the object
     * @return the object read
     * @throws IOException if the workbook cannot be read or a cell does not parse as its type
     */
    public ComplexDataObject readObject(Element element) throws IOException
    {
        ComplexDataObject object = (ComplexDataObject) element.createObject();
        readObject(object);
        return object;
    }

    /**
     * @param object the object to fill
     * @throws IOException if the workbook cannot be read or a cell does not parse as its type
     */
    public void readObject(ComplexDataObject object) throws IOException
    {
        checkInit();
        Sheet sheet = new HSSFWorkbook(getInputStream()).getSheetAt(0);
        DataFormatter formatter = new DataFormatter();
        for (int i = 0; i < object.getAttrDeclCount(); i++)
        {
            Attribute attr = object.getAttrDecl(i);
            String text = cellText(sheet, attr, 0, formatter);
            if (text != null)
            {
                object.setAttr(attr.getName(), attr.parseObject(text));
            }
        }
        for (int i = 0; i < object.getElementDeclCount(); i++)
        {
            Element element = object.getElementDecl(i);
            int max = element.getMaxCardinality();
            String text;
            for (int j = 0; (max < 0 || j < max) && (text = cellText(sheet, element, j, formatter)) != null; j++)
            {
                object.addElement(element.getName(), element.parseObject(text));
            }
        }
    }

    /* The text of the component's cell moved down by the rows (of a boolean or non-date number, its value), or null if it has no offset or the cell is empty. */
    private static String cellText(Sheet sheet, DataComponent component, int rows, DataFormatter formatter)
    {
        if (component.getSSOffset() == null)
        {
            return null;
        }
        CellReference ref = new CellReference(component.getSSOffset());
        Row row = sheet.getRow(ref.getRow() + rows);
        Cell cell = row == null ? null : row.getCell(ref.getCol());
        String text = cell == null ? "" : cell.getCellType() == CellType.BOOLEAN ? String.valueOf(cell.getBooleanCellValue())
            : cell.getCellType() == CellType.NUMERIC && !DateUtil.isCellDateFormatted(cell)
            ? BigDecimal.valueOf(cell.getNumericCellValue()).stripTrailingZeros().toPlainString() : formatter.formatCellValue(cell);
        return text.length() == 0 ? null : text;
    }

    /** @return a new source */
    public Object clone()
    {
        return new SSSource();
    }
}
