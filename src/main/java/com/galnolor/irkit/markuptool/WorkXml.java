/*
 * Holds one image-annotation XML document in memory as a DOM tree, loaded from a file at
 * construction and written back only when saveXML runs. Objects are addressed by their position
 * among all <object> elements in document order. The index-based edits, downloadObject's callback
 * order, getObjectSize and the rectangle list from addObject(Map, Integer) all share that one
 * numbering. Readers push parsed sizes and boxes out through the OnDownloadObject callbacks, while
 * createXmlSample and modifyXmlFile build or sync the header from a decoded bitmap. Most public
 * methods catch exceptions and only log them, so failures show up as skipped work or default
 * values rather than thrown errors.
 */
package com.galnolor.irkit.markuptool;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class WorkXml {
    /**
     * The file parsed by loadXML and overwritten as a whole by saveXML; this class writes to no
     * other path.
     */
    private final File xmlFile;
    /**
     * Stays null when loadXML throws, because that failure is only logged; methods that then reach
     * doc fail with a NullPointerException, which most of them catch and log. A missing or empty
     * file instead gives an empty document with no root element.
     */
    private Document doc;
    /**
     * Becomes true once an index-based edit or addObject(String, Rect, String) has altered the
     * tree. The user counters, createXmlSample, modifyXmlFile and the id back-fill in
     * downloadObject do not set it, and nothing in this class resets it to false, not even
     * saveXML.
     */
    private boolean isChanged;

    /**
     * Both callbacks are called directly from downloadSize and downloadObject; the handler is not
     * stored.
     */
    public interface OnDownloadObject {
        void onSuccessDownloadImgInformation(int width, int height);

        /**
         * downloadObject passes its cropCount argument as positionPiece and its numIndex argument
         * as numPiece, unchanged, with the same scale for every object.
         */
        void onSuccessDownloadObject(String name, Rect rect, String id, BorderView.LinkItem item, int positionPiece, int numPiece, float scale);
    }

    /**
     * Loading happens here, so the tree reflects the file as it was at construction and later
     * changes on disk are not seen. When the file is missing or empty, createXmlSample has to
     * build the <annotation> root before addObject, the user counters or saveXML can work.
     */
    public WorkXml(File xmlFile) {
        this.xmlFile = xmlFile;
        this.isChanged = false;
        loadXML(); // Загружаем XML при создании
    }

    /**
     * Удаляет объект из XML по его индексу
     * @param index Индекс объекта (позиция в списке, начиная с 0)
     */
    public void deleteObjectByIndex(int index) {
        try {
            // getElementsByTagName searches the whole tree in document order, so the index is the
            // object's position in that list, the same numbering the other index-based methods and
            // getObjectSize use.
            NodeList objectNodes = doc.getElementsByTagName("object");

            // Проверяем границы индекса
            if (index < 0 || index >= objectNodes.getLength()) {
                // An out-of-range index, including any index on a document with no objects, is
                // only logged; the tree and isChanged stay as they were.
                Log.e(Global.TAG, "Объект с номером " + index  + " не найден.");
                return;
            }

            // Получаем узел по индексу
            Node objectToRemove = objectNodes.item(index);

            // Удаляем узел
            Node parent = objectToRemove.getParentNode();
            // Removing through the node's own parent rather than through the root keeps this
            // working even if an <object> sits deeper than directly under <annotation>.
            parent.removeChild(objectToRemove);

            // Очищаем пустые текстовые узлы
            removeEmptyTextNodes(parent);

            Log.e(Global.TAG, "Объект #" + index  + " удалён.");
            // Later objects shift down by one: deleting index 1 from objects 0, 1, 2 makes the old
            // index 2 become index 1, so callers holding indices must renumber.
            isChanged = true;

        } catch (Exception e) {
            Log.e(Global.TAG, e.toString());
        }
    }
    /**
     * Sets or creates the object's link. Only the first <link> found in the object's subtree is
     * changed; any further ones are left as they are. A new link gets the same two attributes and
     * is placed right after the object's first <name>.
     */
    public void updateObjectLinkGuidByIndex(int objectIndex, String newLinkGuid, int newLinkNum) {
        try {
            NodeList objectNodes = doc.getElementsByTagName("object");

            if (objectIndex < 0 || objectIndex >= objectNodes.getLength()) {
                Log.e(Global.TAG, "Объект с индексом " + objectIndex + " не найден");
                return;
            }

            Element objectElement = (Element) objectNodes.item(objectIndex);
            // Searches all descendants of the object, not just its direct children.
            NodeList linkNodes = objectElement.getElementsByTagName("link");

            if (linkNodes.getLength() > 0) {
                // Обновляем существующую ссылку
                Element linkElement = (Element) linkNodes.item(0);
                linkElement.setAttribute("id", newLinkGuid);
                // num is stored as a decimal string, which downloadObject reads back with
                // Integer.parseInt; for example 3 is written as "3".
                linkElement.setAttribute("num", String.valueOf(newLinkNum));
            } else {
                // Создаём новую ссылку
                Element newLink = doc.createElement("link");
                newLink.setAttribute("id", newLinkGuid);
                newLink.setAttribute("num", String.valueOf(newLinkNum));

                // Вставляем после <name>
                NodeList nameNodes = objectElement.getElementsByTagName("name");
                if (nameNodes.getLength() > 0) {
                    Node nameNode = nameNodes.item(0);
                    // If <name> is the last child, getNextSibling returns null and insertBefore
                    // with a null reference appends, so the link then ends up last.
                    objectElement.insertBefore(newLink, nameNode.getNextSibling());
                } else {
                    objectElement.appendChild(newLink);
                }
            }

            Log.d(Global.TAG, String.format("Ссылка обновлена для объекта #%d: GUID=%s, num=%d",
                    objectIndex, newLinkGuid, newLinkNum));
            // Reached only when no exception occurred, so a failed insert leaves isChanged as it
            // was.
            isChanged = true;

        } catch (Exception e) {
            Log.e(Global.TAG, "Ошибка updateObjectLinkGuidByIndex: " + e.getMessage());
        }
    }
    /**
     * Removes every <link> inside the object at this index. An out-of-range index returns
     * silently, whereas the other index-based methods log it.
     */
    public void deleteLinkByIndex(int objectIndex) {
        try {
            NodeList objectNodes = doc.getElementsByTagName("object");

            if (objectIndex < 0 || objectIndex >= objectNodes.getLength()) {
                return;
            }

            Element objectElement = (Element) objectNodes.item(objectIndex);
            NodeList linkNodes = objectElement.getElementsByTagName("link");

            // Удаляем все элементы <link> в этом объекте
            while (linkNodes.getLength() > 0) {
                Node linkNode = linkNodes.item(0);
                objectElement.removeChild(linkNode);
                Log.d(Global.TAG, "Ссылка удалена из объекта #" + objectIndex);
                // Set only when at least one link was removed, so an object without links leaves
                // isChanged as it was.
                isChanged = true;
            }

        } catch (Exception e) {
            Log.e(Global.TAG, "Ошибка removeLinkByIndex: " + e.getMessage());
        }
    }

    /**
     * Обновляет информацию о последнем открытии для пользователя.
     * @param user имя пользователя
     * @param second время которое пользователь потратил
     */
    public void updateLastOpen(String user, int second) {
        // Adds the seconds to the user's existing lastOpenSecs value, or creates the element with
        // that value; e.g. 120 stored plus 45 gives 165. The "last" timestamp is refreshed either
        // way.
        updateUserElement(user, second, "lastOpenSecs", true);
    }

    /**
     * Обновляет информацию об изменениях аннотации для пользователя.
     * @param user имя пользователя
     */
    public void updateAnnotation(String user) {
        // With increment false the passed 1 only matters for a new element, which starts at 1; an
        // existing changesCount goes up by exactly one per call.
        updateUserElement(user, 1, "changesCount", false);
    }

    /**
     * Добавляет новый объект в аннотацию с указанным классом и координатами.
     * @param nameClass класс нового объекта
     * @param rect координаты объекта
     * @param uuid уникальный идентификатор объекта
     */
    public void addObject(String nameClass, Rect rect, String uuid) {
        // Not wrapped in a try, so a null doc or a document without <annotation> makes this throw
        // to the caller. The Rect is written as is: left, top, right and bottom become xmin, ymin,
        // xmax and ymax with no ordering check, and no <link> is created.
        Element objectElement = doc.createElement("object");

        // Устанавливаем GUID как атрибут id
        objectElement.setAttribute("id", uuid);

        // <name>
        Element name = doc.createElement("name");
        name.appendChild(doc.createTextNode(nameClass));
        objectElement.appendChild(name);

        // <bndbox>
        Element bndbox = doc.createElement("bndbox");

        Element xmin = doc.createElement("xmin");
        xmin.appendChild(doc.createTextNode(String.valueOf(rect.left)));
        bndbox.appendChild(xmin);

        Element ymin = doc.createElement("ymin");
        ymin.appendChild(doc.createTextNode(String.valueOf(rect.top)));
        bndbox.appendChild(ymin);

        Element xmax = doc.createElement("xmax");
        xmax.appendChild(doc.createTextNode(String.valueOf(rect.right)));
        bndbox.appendChild(xmax);

        Element ymax = doc.createElement("ymax");
        ymax.appendChild(doc.createTextNode(String.valueOf(rect.bottom)));
        bndbox.appendChild(ymax);

        objectElement.appendChild(bndbox);

        // Добавляем <object> в XML
        NodeList annotationList = doc.getElementsByTagName("annotation");
        // item(0) is null when no <annotation> exists, which makes the appendChild below throw a
        // NullPointerException.
        Node annotationNode = annotationList.item(0);
        // Appending as the last child of <annotation> puts the new object last in document order,
        // so when <annotation> is the document element it takes index getObjectSize() - 1.
        annotationNode.appendChild(objectElement);

        Log.e(Global.TAG, "Добавлен новый объект: " + nameClass);
        isChanged = true;
    }

    /**
     * Обновляет название класса объекта по его индексу
     * @param objectIndex индекс объекта для обновления
     * @param newName Новое название класса
     */
    public void updateObjectNameByIndex(int objectIndex, String newName) {
        try {
            NodeList objectNodes = doc.getElementsByTagName("object");

            // Проверяем индекс объекта
            if (objectIndex >= 0 && objectIndex < objectNodes.getLength()) {
                Element objectElement = (Element) objectNodes.item(objectIndex);

                // Находим элемент <name>
                NodeList nameList = objectElement.getElementsByTagName("name");
                if (nameList.getLength() > 0) {
                    Node nameNode = nameList.item(0);
                    // setTextContent drops every existing child of <name> and replaces it with one
                    // text node holding newName, so isChanged is set even when the name is
                    // unchanged.
                    nameNode.setTextContent(newName);

                    Log.e(Global.TAG, "Название объекта #" + objectIndex + " изменено на: " + newName);
                    isChanged = true;
                } else {
                    Log.e(Global.TAG, "Элемент <name> не найден в объекте #" + objectIndex);
                }
            } else {
                Log.e(Global.TAG, "Объект с id " + objectIndex + " не найден.");
            }
        } catch (Exception e) {
            Log.e(Global.TAG, e.toString());
        }
    }

    /**
     * Обновляет координаты объекта по его индексу
     * @param objectIndex индекс объекта для обновления
     * @param rect Новые координаты (xmin, ymin, xmax, ymax)
     */
    public void updateObjectCoordinatesByIndex(int objectIndex, Rect rect) {
        try {
            NodeList objectNodes = doc.getElementsByTagName("object");

            // Проверяем индекс объекта
            if (objectIndex >= 0 && objectIndex < objectNodes.getLength()) {
                Element objectElement = (Element) objectNodes.item(objectIndex);

                // Находим элемент <bndbox>
                NodeList bndboxList = objectElement.getElementsByTagName("bndbox");
                if (bndboxList.getLength() > 0) {
                    Element bndbox = (Element) bndboxList.item(0);

                    // Обновляем каждую координату
                    Node xminNode = bndbox.getElementsByTagName("xmin").item(0);
                    xminNode.setTextContent(String.valueOf(rect.left));

                    Node yminNode = bndbox.getElementsByTagName("ymin").item(0);
                    yminNode.setTextContent(String.valueOf(rect.top));

                    Node xmaxNode = bndbox.getElementsByTagName("xmax").item(0);
                    xmaxNode.setTextContent(String.valueOf(rect.right));

                    Node ymaxNode = bndbox.getElementsByTagName("ymax").item(0);
                    ymaxNode.setTextContent(String.valueOf(rect.bottom));

                    Log.e(Global.TAG, "Координаты объекта #" + objectIndex + " изменены.");
                    isChanged = true;
                } else {
                    Log.e(Global.TAG, "Элемент <bndbox> не найден в объекте #" + objectIndex);
                }
            } else {
                Log.e(Global.TAG, "Объект с id " + objectIndex + " не найден.");
            }
        } catch (Exception e) {
            Log.e(Global.TAG, e.toString());
        }
    }

    /**
     * Загружает объекты из XML и вызывает переданный обработчик
     * @param onDownloadObject обработчик событий
     * @param cropCount количество обрезанных изображений
     * @param scale коэффициент масштабирования
     */
    public void downloadObject(OnDownloadObject onDownloadObject, int cropCount, int numIndex, float scale) {
        // Walks every <object> in index order and reports each through onSuccessDownloadObject,
        // passing cropCount, numIndex and scale through untouched. Objects without an id attribute
        // get a random UUID, and the file is saved once at the end if any were added.
        try {
            NodeList objects = doc.getElementsByTagName("object");

            // Tracks whether any id was generated, so the file is written at most once per call
            // rather than once per object.
            boolean idWasAdded = false;
            for (int i = 0; i < objects.getLength(); i++) {
                Node node = objects.item(i);
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    Element element = (Element) node;
                    String id;
                    if (element.hasAttribute("id")) {
                        id = element.getAttribute("id");
                    } else {
                        // Если id нет, генерируем новый
                        id = UUID.randomUUID().toString();
                        element.setAttribute("id", id);
                        idWasAdded = true;
                    }

                    BorderView.LinkItem linkItem = null;
                    NodeList linkList = element.getElementsByTagName("link");
                    // Only the first <link> is read; an object without one is reported with a null
                    // LinkItem.
                    if (linkList.getLength() > 0) {
                        Element linkElement = (Element) linkList.item(0);
                        String linkId = linkElement.getAttribute("id");
                        try {
                            int num = Integer.parseInt(linkElement.getAttribute("num"));
                            linkItem = new BorderView.LinkItem(linkId, num);
                        } catch (NumberFormatException e) {
                            // A num that is empty or not an integer only drops the link: linkItem
                            // stays null and the object is still reported.
                            Log.w(Global.TAG, "Invalid link num format in object " + id);
                        }
                    }


                    // A missing <name>, <bndbox> or coordinate, or non-integer coordinate text,
                    // throws here and the outer catch stops the loop: earlier objects have been
                    // reported, later ones are not, and ids generated so far are not saved.
                    String nameClass = element.getElementsByTagName("name")
                            .item(0).getTextContent();

                    Element bndboxElement = (Element) element.getElementsByTagName("bndbox").item(0);
                    int xmin = Integer.parseInt(bndboxElement.getElementsByTagName("xmin")
                            .item(0).getTextContent());
                    int ymin = Integer.parseInt(bndboxElement.getElementsByTagName("ymin")
                            .item(0).getTextContent());
                    int xmax = Integer.parseInt(bndboxElement.getElementsByTagName("xmax")
                            .item(0).getTextContent());
                    int ymax = Integer.parseInt(bndboxElement.getElementsByTagName("ymax")
                            .item(0).getTextContent());

                    // The Rect is built from the stored values without reordering, e.g. xmin 10,
                    // ymin 20, xmax 110, ymax 80 gives a 100 by 60 rectangle.
                    Rect bndbox = new Rect(xmin, ymin, xmax, ymax);
                    // The callback runs on the calling thread, once per object, in document order.
                    onDownloadObject.onSuccessDownloadObject(nameClass, bndbox, id, linkItem, cropCount, numIndex, scale);
                }
            }
            if (idWasAdded) {
                // saveXML writes the whole tree, so any other unsaved edits made before this call
                // are written too; isChanged is not touched.
                saveXML(); // Сохраняем XML с новыми id
            }

        } catch (Exception e) {
            Log.e(Global.TAG, "Error in downloadObject: " + e);
        }
    }

    /**
     * Загружает размеры изображения из XML и вызывает переданный обработчик
     * @param onDownloadObject обработчик событий
     */
    public void downloadSize(OnDownloadObject onDownloadObject) {
        // Reads only the first <size>. A missing <size> means no callback at all; a missing or
        // non-numeric width or height is caught and logged, also with no callback.
        try {
            NodeList sizeList = doc.getElementsByTagName("size");

            if (sizeList.getLength() > 0) {
                Node node = sizeList.item(0);

                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    Element element = (Element) node;

                    int width = Integer.parseInt(element.getElementsByTagName("width")
                            .item(0).getTextContent());
                    int height = Integer.parseInt(element.getElementsByTagName("height")
                            .item(0).getTextContent());
                    onDownloadObject.onSuccessDownloadImgInformation(width, height);
                }
            }

        } catch (Exception e) {
            Log.e(Global.TAG, e.toString());
        }
    }

    /**
     * Создает новый XML-файл аннотации для изображения
     * @param file файл изображения
     * @param nameFolder название папки
     * @param xmlPath путь к XML файлу
     * @return true в случае успеха, false - при ошибке
     */
    public boolean createXmlSample(File file, String nameFolder, String xmlPath) {
        // Builds the header of a new annotation in the in-memory tree and returns true, without
        // saving it or setting isChanged, so saveXML must follow. The bitmap is decoded before any
        // element is created, so an unreadable image (decodeFile returns null) fails at getWidth,
        // leaves the tree untouched and returns false.
        try {
            String fileName = file.getName();
            // Same path rule as modifyXmlFile, e.g. xmlPath "/data", nameFolder "cats" and image
            // "a.jpg" give "/data/cats/a.jpg".
            String filePath = xmlPath + "/" + nameFolder + "/" + fileName;
            Bitmap image = BitmapFactory.decodeFile(file.getAbsolutePath());
            int width = image.getWidth();
            int height = image.getHeight();
            int depth = getBitmapDepth(image);

            // Создаем корневой элемент <annotation>
            Element rootElement = doc.createElement("annotation");
            // A DOM document may hold only one document element, so calling this on a document
            // that already has a root throws here and the method returns false.
            doc.appendChild(rootElement);

            // Добавляем элемент <folder>
            Element folderElement = doc.createElement("folder");
            folderElement.appendChild(doc.createTextNode(nameFolder));
            rootElement.appendChild(folderElement);

            // Добавляем элемент <filename>
            Element filenameElement = doc.createElement("filename");
            filenameElement.appendChild(doc.createTextNode(fileName));
            rootElement.appendChild(filenameElement);

            // Добавляем элемент <path>
            Element pathElement = doc.createElement("path");
            pathElement.appendChild(doc.createTextNode(filePath));
            rootElement.appendChild(pathElement);

            // Добавляем элемент <size>
            Element sizeElement = doc.createElement("size");
            rootElement.appendChild(sizeElement);

            // Вложенные элементы <size>
            Element widthElement = doc.createElement("width");
            widthElement.appendChild(doc.createTextNode(String.valueOf(width)));
            sizeElement.appendChild(widthElement);

            Element heightElement = doc.createElement("height");
            heightElement.appendChild(doc.createTextNode(String.valueOf(height)));
            sizeElement.appendChild(heightElement);

            Element depthElement = doc.createElement("depth");
            depthElement.appendChild(doc.createTextNode(String.valueOf(depth)));
            sizeElement.appendChild(depthElement);

            // Добавляем элемент <segmented> после <size>
            Element segmentedElement = doc.createElement("segmented");
            segmentedElement.appendChild(doc.createTextNode("0"));
            rootElement.appendChild(segmentedElement);

            Log.e("GOOD", "True");
            return true;
        } catch (Exception e) {
            Log.e(Global.TAG, e.toString());
        }
        return false;
    }

    /**
     * Изменяет существующий XML-файл аннотации
     * @param file файл изображения
     * @param folder папка для сохранения
     * @param path путь к XML файлу
     * @return true если были изменения, false если не было
     */
    public boolean modifyXmlFile(File file, String folder, String path) {
        // Brings folder, filename, path and size in line with the image and gives every object an
        // id, returning whether anything was rewritten. Elements that are absent are skipped, not
        // created, and neither saveXML nor isChanged is touched, so the caller decides from the
        // result whether to save.
        boolean hasChanges = false;

        try {
            Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int depth = getBitmapDepth(bitmap);

            // Обновляем folder
            NodeList folderList = doc.getElementsByTagName("folder");
            if (folderList.getLength() > 0) {
                Element elem = (Element) folderList.item(0);
                if (!elem.getTextContent().equals(folder)) {
                    elem.setTextContent(folder);
                    hasChanges = true;
                }
            }

            // Обновляем filename
            NodeList filenameList = doc.getElementsByTagName("filename");
            if (filenameList.getLength() > 0) {
                Element elem = (Element) filenameList.item(0);
                if (!elem.getTextContent().equals(file.getName())) {
                    elem.setTextContent(file.getName());
                    hasChanges = true;
                }
            }

            // Обновляем path
            NodeList pathList = doc.getElementsByTagName("path");
            if (pathList.getLength() > 0) {
                Element elem = (Element) pathList.item(0);
                // Built the same way as in createXmlSample, so passing the same folder and base
                // path as at creation reports no change for <path>.
                String newPath = path + "/" + folder + "/" + file.getName();
                if (!elem.getTextContent().equals(newPath)) {
                    elem.setTextContent(newPath);
                    hasChanges = true;
                }
            }

            // Обновляем размеры
            NodeList sizeList = doc.getElementsByTagName("size");
            if (sizeList.getLength() > 0) {
                Element sizeElement = (Element) sizeList.item(0);

                // Width
                NodeList widthList = sizeElement.getElementsByTagName("width");
                if (widthList.getLength() > 0) {
                    Element elem = (Element) widthList.item(0);
                    // Non-numeric size text throws NumberFormatException; the catch then returns
                    // false even though folder, filename or path may already have been rewritten
                    // in the tree.
                    int currentWidth = Integer.parseInt(elem.getTextContent());
                    if (currentWidth != width) {
                        elem.setTextContent(String.valueOf(width));
                        hasChanges = true;
                    }
                }

                // Height
                NodeList heightList = sizeElement.getElementsByTagName("height");
                if (heightList.getLength() > 0) {
                    Element elem = (Element) heightList.item(0);
                    int currentHeight = Integer.parseInt(elem.getTextContent());
                    if (currentHeight != height) {
                        elem.setTextContent(String.valueOf(height));
                        hasChanges = true;
                    }
                }

                // Depth
                NodeList depthList = sizeElement.getElementsByTagName("depth");
                if (depthList.getLength() > 0) {
                    Element elem = (Element) depthList.item(0);
                    int currentDepth = Integer.parseInt(elem.getTextContent());
                    if (currentDepth != depth) {
                        elem.setTextContent(String.valueOf(depth));
                        hasChanges = true;
                    }
                }
            }

            // Проверяем наличие id объектов
            NodeList objects = doc.getElementsByTagName("object");
            for (int i = 0; i < objects.getLength(); i++) {
                Node node = objects.item(i);
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    Element element = (Element) node;
                    if (!element.hasAttribute("id")) {
                        // Same back-fill as in downloadObject, but here the new ids are only
                        // reported through the return value, not saved.
                        String uuid = UUID.randomUUID().toString();
                        element.setAttribute("id", uuid);
                        hasChanges = true;
                        Log.d(Global.TAG, "Добавлен GUID к объекту: " + uuid);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(Global.TAG, e.toString());
            // Any failure reports false, including when in-memory changes were made before it; a
            // bitmap that cannot be decoded fails before anything is changed.
            hasChanges = false;
        }
        return hasChanges;
    }

    /**
     * Сохраняет изменения в XML файл
     */
    public void saveXML() {
        // Runs outside the try, so a document with no root element throws from here instead of
        // being logged. Stripping whitespace-only text nodes first leaves the indenting
        // transformer only elements and real text to lay out.
        cleanXmlWhitespace(doc.getDocumentElement());

        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();

            // Включаем форматирование
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.setOutputProperty(OutputKeys.METHOD, "xml");
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");

            // Устанавливаем отступы
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "8");

            // Сохраняем документ
            DOMSource source = new DOMSource(doc);
            // Opening the stream truncates the existing file; try-with-resources closes it even
            // when transform throws.
            try (FileOutputStream outputStream = new FileOutputStream(xmlFile)) {
                StreamResult result = new StreamResult(outputStream);

                transformer.transform(source, result);
            }

            Log.e(Global.TAG, "XML успешно сохранен!");
        } catch (Exception e) {
            Log.e(Global.TAG, "Ошибка сохранения XML: " + e);
        }
    }

    /**
     * Возвращает ширину изображения из XML
     * @return ширина изображения
     */
    public int getWidth() {
        // Returns 0 when <size> or <width> is missing or unparseable, so a stored 0 looks the same
        // as a failure.
        return getSize("width");
    }

    /**
     * Возвращает высоту изображения из XML
     * @return высота изображения
     */
    public int getHeight() {
        // Same fallback to 0 as getWidth, through getSize.
        return getSize("height");
    }

    /**
     * Вспомогательный метод для получения размеров изображения
     * @param tagName имя тега (width/height)
     * @return значение размера
     */
    private int getSize(String tagName) {
        // Stays 0 unless the first <size> has a parseable child named tagName; e.g.
        // <width>640</width> gives 640, while <width>abc</width> gives 0 after logging.
        int size = 0;
        try {
            NodeList sizeList = doc.getElementsByTagName("size");
            if (sizeList.getLength() > 0) {
                Node node = sizeList.item(0);
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    Element element = (Element) node;
                    size = Integer.parseInt(element.getElementsByTagName(tagName)
                            .item(0).getTextContent());
                }
            }
        } catch (Exception e) {
            Log.e(Global.TAG, e.toString());
        }
        return size;
    }

    /**
     * Возвращает количество объектов в XML
     * @return количество объектов
     */
    public int getObjectSize() {
        int size = 0;
        try {
            // Counts every <object> anywhere in the tree, matching the numbering of the
            // index-based methods; a null doc yields 0 through the catch.
            size = doc.getElementsByTagName("object").getLength();
        } catch (Exception e) {
            Log.e(Global.TAG, e.toString());
        }
        return size;
    }

    /**
     * Добавляет объекты из XML в видимые объекты и возвращает список прямоугольников
     * @param mapObjects мапа видимых объектов
     * @param indexImages индекс изображения
     * @return список прямоугольников для рисования
     */
    public List<Rect> addObject(Map<String, PreviewImageView.ObjectVisible> mapObjects, Integer indexImages) {
        // Tallies this image into the per-class entries of mapObjects and returns its boxes in
        // index order. Every class name found must already be a key, and an image without objects
        // needs a PreviewImageView.EMPTY entry; otherwise requireNonNull throws and the catch
        // returns the rectangles gathered so far.
        List<Rect> listRect = new ArrayList<>();
        try {
            NodeList objects = doc.getElementsByTagName("object");

            // An image with no objects is recorded under the EMPTY entry instead of any class, so
            // it still appears in the tallies.
            if (objects.getLength() == 0)
                Objects.requireNonNull(mapObjects.get(PreviewImageView.EMPTY)).setImages.add(indexImages);

            for (int i = 0; i < objects.getLength(); i++) {
                Node node = objects.item(i);
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    Element element = (Element) node;
                    String nameClass = element.getElementsByTagName("name")
                            .item(0).getTextContent();
                    // setImages.add is called once per box, so two boxes of one class mean two add
                    // calls with the same index, while allObject rises by 2; calling again for the
                    // same image counts its boxes again.
                    Objects.requireNonNull(mapObjects.get(nameClass)).setImages.add(indexImages);
                    Objects.requireNonNull(mapObjects.get(nameClass)).allObject += 1;

                    // The class tallies above are already done when box parsing starts, so a
                    // malformed box still counts its object but adds no rectangle and ends the
                    // loop.
                    Element bndboxElement = (Element) element.getElementsByTagName("bndbox").item(0);
                    int xmin = Integer.parseInt(bndboxElement.getElementsByTagName("xmin")
                            .item(0).getTextContent());
                    int ymin = Integer.parseInt(bndboxElement.getElementsByTagName("ymin")
                            .item(0).getTextContent());
                    int xmax = Integer.parseInt(bndboxElement.getElementsByTagName("xmax")
                            .item(0).getTextContent());
                    int ymax = Integer.parseInt(bndboxElement.getElementsByTagName("ymax")
                            .item(0).getTextContent());

                    listRect.add(new Rect(xmin, ymin, xmax, ymax));
                }
            }
        } catch (Exception e) {
            Log.e(Global.TAG, e.toString());
        }
        return listRect;
    }

    /**
     * Проверяет, были ли изменения в XML
     * @return true если были изменения
     */
    public boolean isChanged() {
        return isChanged;
    }

    // region Приватные методы

    /**
     * Загружает XML из файла.
     */
    private void loadXML() {
        try {
            // A missing or zero-length file becomes a new empty document with no root element,
            // rather than being handed to the parser.
            if (!xmlFile.exists() || xmlFile.length() == 0) {
                // Если файл не существует или пустой, создаем документ по умолчанию
                doc = DocumentBuilderFactory.newInstance()
                        .newDocumentBuilder()
                        .newDocument();
            } else {
                // Если файл существует и не пустой, загружаем его
                doc = DocumentBuilderFactory.newInstance()
                        .newDocumentBuilder()
                        .parse(xmlFile);
                // normalize merges adjacent text nodes in the tree below the root.
                doc.getDocumentElement().normalize();
            }
            Log.e(Global.TAG, "XML загружен!");

        } catch (Exception e) {
            // A parse failure is only logged and leaves doc null, which later methods meet as a
            // NullPointerException.
            Log.e(Global.TAG, e.toString());
        }
    }

    /**
     * Вспомогательный метод для получения глубины изображения
     * @param bitmap изображение
     * @return глубина цвета
     */
    private static int getBitmapDepth(Bitmap bitmap) {
        // Returns a channel count rather than bytes per pixel: 1 for ALPHA_8, 4 for ARGB_8888, and
        // 3 for RGB_565 and for every other config.
        if (bitmap.getConfig() == Bitmap.Config.ALPHA_8)
            return 1;
        else if (bitmap.getConfig() == Bitmap.Config.RGB_565)
            return 3;
        else if (bitmap.getConfig() == Bitmap.Config.ARGB_8888)
            return 4;
        else
            return 3;
    }

    /**
     * Возвращает текущее время с учетом часового пояса
     * @return строка с датой-временем
     */
    private String getCurrentTimeWithTimezone() {
        // Gives local time as yyyy-MM-ddTHH:mm:ss followed by the zone offset as a sign, two-digit
        // hours, a colon and two-digit minutes.
        TimeZone timeZone = TimeZone.getDefault();
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
        format.setTimeZone(timeZone);

        int offset = timeZone.getOffset(new Date().getTime());
        // The offset is in milliseconds: a zone 3 hours ahead gives 10800000, so 10800000 /
        // 3600000 = 3 becomes "03" and (10800000 / 60000) % 60 = 0 becomes "00", yielding
        // "+03:00".
        String hours = String.format(Locale.getDefault(), "%02d", Math.abs(offset) / 3600000);
        // Minutes are taken modulo 60 after the absolute value, so a zone at -5:30 (-19800000)
        // gives 330 % 60 = 30 and, with the hours line, "-05:30".
        String mins = String.format(Locale.getDefault(), "%02d", Math.abs(offset / 60000) % 60);
        String sign = offset >= 0 ? "+" : "-";

        return format.format(new Date()) + sign + hours + ":" + mins;
    }

    /**
     * Находит правильное место для вставки элемента
     * @param doc документ XML
     * @return узел для вставки
     */
    private Node findInsertionPoint(Document doc) {
        // Returns the node to insert before: the sibling right after the first <path>, or the
        // first <source> when there is no <path>. Null means append to the root, which happens
        // when <path> is the last child or neither element exists.
        NodeList pathNodes = doc.getElementsByTagName("path");
        if (pathNodes.getLength() > 0) {
            return pathNodes.item(0).getNextSibling();
        } else {
            NodeList sourceNodes = doc.getElementsByTagName("source");
            if (sourceNodes.getLength() > 0) {
                return sourceNodes.item(0);
            }
        }
        return null;
    }

    /**
     * Удаляет пустые текстовые узлы из XML
     * @param node узел для очистки
     */
    private void removeEmptyTextNodes(Node node) {
        // Walks the child list backwards because it is live: removing a child shifts later
        // positions, and going from the end keeps the positions not yet visited valid. Only text
        // nodes and elements are examined, so comments and CDATA sections stay.
        NodeList childNodes = node.getChildNodes();
        for (int i = childNodes.getLength() - 1; i >= 0; i--) {
            Node child = childNodes.item(i);
            if (child.getNodeType() == Node.TEXT_NODE) {
                if (child.getTextContent().trim().isEmpty()) {
                    node.removeChild(child);
                }
            } else if (child.getNodeType() == Node.ELEMENT_NODE) {
                removeEmptyTextNodes(child);
            }
        }
    }

    /**
     * Очищает XML от лишних пробельных символов
     * @param node узел для очистки
     */
    private void cleanXmlWhitespace(Node node) {
        // Same backward, recursive removal of whitespace-only text nodes as removeEmptyTextNodes,
        // applied from the document element before each save.
        NodeList children = node.getChildNodes();
        for (int i = children.getLength() - 1; i >= 0; i--) {
            Node child = children.item(i);
            if (child.getNodeType() == Node.TEXT_NODE) {
                if (child.getTextContent().trim().isEmpty()) {
                    node.removeChild(child);
                }
            } else if (child.getNodeType() == Node.ELEMENT_NODE) {
                cleanXmlWhitespace(child);
            }
        }
    }

    /**
     * Обновляет информацию о пользователе в XML.
     * @param user имя пользователя
     * @param value значение для обновления
     * @param elementName имя элемента
     * @param increment true - добавить значение, false - увеличить на 1
     */
    private void updateUserElement(String user, int value, String elementName, boolean increment) {
        // Only DOMException and NumberFormatException are caught; a NullPointerException, for
        // example from inserting into a document without a root, reaches the caller.
        try {
            Element element = findElementByUser(elementName, user);
            // The timestamp is taken once and used by whichever of the update or creation paths
            // runs.
            String currentTime = getCurrentTimeWithTimezone();

            if (element != null) {
                updateExistingElement(element, currentTime, value, increment);
            } else {
                createNewElement(elementName, user, currentTime, value);
            }
        } catch (DOMException | NumberFormatException e) {
            Log.e(Global.TAG, e.toString());
        }
    }

    /**
     * Ищет элемент по имени пользователя
     * @param elementName имя элемента
     * @param user имя пользователя
     * @return найденный элемент или null
     */
    private Element findElementByUser(String elementName, String user) {
        // With several elements for one user, only the first in document order is returned and
        // updated.
        NodeList nodeList = doc.getElementsByTagName(elementName);
        for (int i = 0; i < nodeList.getLength(); i++) {
            Element element = (Element) nodeList.item(i);
            if (user.equals(element.getAttribute("user"))) {
                return element;
            }
        }
        return null;
    }

    /**
     * Обновляет существующий элемент
     * @param element элемент для обновления
     * @param currentTime текущее время
     * @param value значение для добавления
     * @param increment true - добавить значение, false - увеличить на 1
     */
    private void updateExistingElement(Element element, String currentTime,
                                       int value, boolean increment) {
        // "last" is set before the count is parsed, so non-integer text throws after the timestamp
        // has already changed; updateUserElement catches it.
        element.setAttribute("last", currentTime);
        int currentValue = Integer.parseInt(element.getTextContent());
        // increment true adds value (120 + 45 = 165); increment false adds 1 whatever value is (7
        // becomes 8).
        int newValue = increment ? currentValue + value : currentValue + 1;
        element.setTextContent(String.valueOf(newValue));
    }

    /**
     * Создает новый элемент
     * @param elementName имя элемента
     * @param user имя пользователя
     * @param currentTime текущее время
     * @param value начальное значение
     */
    private void createNewElement(String elementName, String user,
                                  String currentTime, int value) {
        Element element = doc.createElement(elementName);
        element.setAttribute("user", user);
        element.setAttribute("last", currentTime);
        // The initial count is value itself, so a first lastOpenSecs holds the seconds passed and
        // a first changesCount holds 1.
        element.setTextContent(String.valueOf(value));
        insertElement(element);
    }

    /**
     * Вставляет элемент в правильное место
     * @param element вставляемый элемент
     */
    private void insertElement(Element element) {
        Node insertionPoint = findInsertionPoint(doc);
        if (insertionPoint != null) {
            // Each new element goes directly after <path>, so later insertions come before earlier
            // ones: adding lastOpenSecs and then changesCount yields <path>, <changesCount>,
            // <lastOpenSecs>.
            insertionPoint.getParentNode().insertBefore(element, insertionPoint);
        } else {
            // Without a root element getDocumentElement() is null and this throws.
            doc.getDocumentElement().appendChild(element);
        }
    }

}
