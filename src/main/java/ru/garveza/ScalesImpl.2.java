package ru.garveza;

import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.jws.WebMethod;
import javax.jws.soap.SOAPBinding;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;
import org.springframework.transaction.annotation.Transactional;
import ru.garveza.JPAEntities.Depart;
import ru.garveza.JPAEntities.Device;
import ru.garveza.JPAEntities.DeviceType;
import ru.garveza.JPAEntities.Goods;
import ru.garveza.JPAEntities.GoodsGroup;
import ru.garveza.JPAEntities.GoodsInScale;
import ru.garveza.JPAEntities.GoodsState;
import ru.garveza.JPAEntities.Messages;
import ru.garveza.JPAEntities.Prefix;
import ru.garveza.JPAEntities.Settings;
import ru.garveza.remote.IScalesComponent;

@SOAPBinding(style = SOAPBinding.Style.RPC)
public class ScalesImpl implements IScalesComponent {

    @PersistenceContext
    private EntityManager em;

    // Ordinal-to-case map for switches over WeightType
    private static int[] $SWITCH_TABLE$ru$garveza$WeightType;

    /**
     * Pads code with leading zeros up to the prefix's barcode length minus 2, then puts the prefix
     * in front. With a barcode length of 13, code "123" becomes eleven characters, "00000000123",
     * before the prefix is added. Code that is already longer is left as it is. An unknown prefix
     * is logged and thrown.
     */
    private String generateBarcode(Integer prefix, String code) throws Exception {
        String barcode = code;
        Prefix prefixSettings = em.find(Prefix.class, prefix);
        if (prefixSettings != null) {
            while (barcode.length() < prefixSettings.getBarcodeLength() - 2) {
                barcode = "0" + barcode;
            }
            barcode = prefix + barcode;
            return barcode;
        } else {
            Logger.externalLogger.error("Не могу сгенерировать штрихкод для префикса " + prefix + ", префикс не найден в таблице префиксов");
            throw new Exception("Не могу сгенерировать штрихкод для префикса " + prefix + ", префикс не найден в таблице префиксов");
        }
    }

    @Override
    @WebMethod
    @Transactional(rollbackFor = Exception.class)
    public int addProduct(Product product) throws RemoteException,
            Exception {

        Logger.externalLogger.debug(">> Adding product with code " + product.getCode());

        Goods goods = null;
        try {
            goods = em.find(Goods.class, product.getCode());
            if (goods != null) {
                throw new Exception("Товар с кодом " + product.getCode()
                        + " уже существует");
            }

            goods = new Goods();
            goods.setCode(product.getCode());
            goods.setGoodsGroups(null);
            goods.setGoodsName(product.getName());
            goods.setGoodsStates(null);
            goods.setPriceBase(new Integer(product.getPriceBase()).shortValue());
            // The switch goes through the ordinal-to-case table, not the ordinal itself. Case 1
            // stores type 0 and case 2 stores type 1. Any other weight type leaves the type unset.
            switch ($SWITCH_TABLE$ru$garveza$WeightType()[product.getWeightType().ordinal()]) {
                case 1:
                    goods.setType(new Integer(0).shortValue());
                    break;
                case 2:
                    goods.setType(new Integer(1).shortValue());
                    break;
                default:
                    break;
            }

            // This reads product.getMessage() with no null check, so a product without a message
            // object fails here even when it carries no message number.
            if (product.getMessage().getMessageNumber() != null) {
                Messages message = em.find(Messages.class, new Integer(product.getMessage().getMessageNumber().intValue()));
                if (message != null) {
                    goods.setMessages(message);
                } else {
                    // A new message is created already holding this goods in its set, so both
                    // sides of the link agree before the transaction commits.
                    Set<Goods> goodses = new HashSet<Goods>();
                    goodses.add(goods);
                    message = new Messages(product.getMessage().getMessageNumber(),
                            product.getMessage().getMessageText1(),
                            product.getMessage().getMessageText2(),
                            product.getMessage().getMessageText3(),
                            product.getMessage().getMessageText4(),
                            goodses);
                    em.persist(message);
                    goods.setMessages(message);
                }
            } else {
                Logger.externalLogger.debug("Setting message");
                goods.setMessages(null);
            }

            // The goods is persisted before its states are built, because each GoodsState points
            // back to it.
            em.persist(goods);

            // This check runs after the goods and any new message have been persisted. It relies
            // on the rollback-on-Exception transaction to undo those writes.
            if (product.getProductStates() == null) {
                throw new Exception("Не могу создать продукт - не заданы параметры продукта в отделах");
            }
            Set<GoodsState> goodsStates = new HashSet<GoodsState>();
            // Each state binds to scales when a scales number is given and to a department
            // otherwise. A scales number of 0 means "no scales".
            for (ProductState productState : product.getProductStates()) {

                if (productState.getBarCode() == null) {
                    throw new Exception("Штрихкод пуст");
                }

                GoodsState goodsState = new GoodsState();
                goodsState.setAddPrice1(productState.getAddPrice1());
                goodsState.setAddPrice2(productState.getAddPrice2());
                goodsState.setAddPrice3(productState.getAddPrice3());
                goodsState.setPrice(productState.getPrice());
                goodsState.setBarCode(productState.getBarCode());
                goodsState.setDatein(new Timestamp(new Date().getTime()));
                goodsState.setGoods(goods);
                goodsState.setStatus(new Integer(1).shortValue());
                goodsState.setPlu(productState.getPlu());

                if (productState.getScalesNumber() != 0) { // Если задана папка весов

                    Device device = em.find(Device.class, new Integer(
                            productState.getScalesNumber()).shortValue());

                    // The device is also added to its goods-state set here, so the in-memory
                    // relation shows the new state within this same transaction.
                    if (device == null && productState.getScalesNumber() != 0) {
                        throw new Exception("Весы " + productState.getScalesNumber() + " не найдены");
                    }

                    goodsState.setDevice(device);

                    // Попутно прогружаем продукт на весы
                    if (device.getGoodsStates() == null) {
                        device.setGoodsStates(new HashSet<GoodsState>());
                    }
                    device.getGoodsStates().add(goodsState);
                } else {
                    Depart depart = em.find(Depart.class, new Integer(
                            productState.getDepartmentNumber()).shortValue());

                    // The department number check skips 0. With department 0 and no matching row,
                    // depart stays null and dereferencing it below throws a NullPointerException,
                    // not this message.
                    if (depart == null && productState.getDepartmentNumber() != 0) {
                        throw new Exception("Отдел " + productState.getDepartmentNumber() + " не найден");
                    }

                    goodsState.setDepart(depart);

                    // Попутно прогружаем продукт на весы
                    if (depart.getGoodsStates() == null) {
                        depart.setGoodsStates(new HashSet<GoodsState>());
                    }
                    depart.getGoodsStates().add(goodsState);
                }

                goodsState.setValidity(new Integer(productState.getExpiration()).shortValue());
                goodsState.setGoods(goods);
                em.persist(goodsState);
                goodsStates.add(goodsState);
            }
            // The goods' state set is replaced only after every state was persisted, so a failure
            // partway leaves it null until rollback.
            goods.setGoodsStates(goodsStates);
            //------------------->> Загружаем продукты

            loadProduct(goods);

        } catch (Exception ex) {
            // The exception is logged and rethrown unchanged, so the transactional rollback still
            // applies.
            Logger.externalLogger.error("EXCEPTION: ", ex);
            throw ex;
        }
        Logger.externalLogger.debug("<< Adding product:");
        return 0;
    }

    @Override
    @WebMethod
    @Transactional(rollbackFor = Exception.class)
    public int addProductsGroup(ProductsGroup productsGroup) throws Exception {

        Logger.externalLogger.debug("Adding products group:\n" + productsGroup.toString());
        try {
            GoodsGroup goodsGroup;
            // Group numbers are unique, and adding an existing number fails instead of merging.
            goodsGroup = em.find(GoodsGroup.class, new Integer(productsGroup.getNumber()));

            if (goodsGroup != null) {
                throw new Exception("Группа с номером "
                        + productsGroup.getNumber() + " уже существует");
            }

            goodsGroup = new GoodsGroup();

            goodsGroup.setGroupNumber(productsGroup.getNumber());
            goodsGroup.setGroupName(productsGroup.getName());

            Query query;
            // A null product code list stores null goods. An empty list stores an empty set. The
            // two are kept distinct.
            if (productsGroup.getProductsCodes() != null) {
                if (!productsGroup.getProductsCodes().isEmpty()) {
                    // Коды продуктов передаются параметром запроса
                    String strQuery = "SELECT goods FROM Goods goods WHERE goods.code IN :codes";
                    query = em.createQuery(strQuery);
                    query.setParameter("codes", productsGroup.getProductsCodes());

                    List<Goods> goodsList = query.getResultList();

                    Set<Goods> goodsSet = new HashSet<Goods>(goodsList);
                    goodsGroup.setGoodses(goodsSet);
                } else {
                    Set<Goods> goodsSet = new HashSet<Goods>();
                    goodsGroup.setGoodses(goodsSet);
                }
            } else {
                goodsGroup.setGoodses(null);
            }

            if (productsGroup.getScalesNumbers() != null) {
                if (!productsGroup.getScalesNumbers().isEmpty()) {
                    // Scales numbers are concatenated straight into the query text. Each is
                    // followed by ", ", and the last separator is cut off, so [3, 5] gives "IN (3,
                    // 5)". The empty case is handled separately, because "IN (" minus two
                    // characters would be malformed.
                    String strQuery = "SELECT device FROM Device device WHERE device.deviceNumber IN (";
                    for (Integer scalesNumber : productsGroup.getScalesNumbers()) {
                        strQuery += scalesNumber.toString() + ", ";
                    }
                    strQuery = strQuery.substring(0, strQuery.length() - 2);
                    strQuery += ")";
                    query = em.createQuery(strQuery);

                    List<Device> deviceList = query.getResultList();

                    Set<Device> deviceSet = new HashSet<Device>(deviceList);
                    goodsGroup.setDevices(deviceSet);

                    // Попутно добавляем группу, чтоб при вершение транзакции все отобразилось
                    if (goodsGroup.getDevices() != null && !goodsGroup.getDevices().isEmpty()) {
                        for (Device device : goodsGroup.getDevices()) {
                            if (device.getGoodsGroups() == null) {
                                device.setGoodsGroups(new HashSet<GoodsGroup>());
                            }
                            device.getGoodsGroups().add(goodsGroup);
                        }
                    }
                } else {
                    Set<Device> deviceSet = new HashSet<Device>();
                    goodsGroup.setDevices(deviceSet);
                }
            } else {
                goodsGroup.setDevices(null);
            }

            // The group is persisted before updateDevice runs, so the devices see a group that
            // already belongs to the persistence context.
            em.persist(goodsGroup);

            if (goodsGroup.getDevices() != null) {
                for (Device device : goodsGroup.getDevices()) {
                    updateDevice(device);
                }
                return 0;
            }
            return 0;

        } catch (Exception ex) {
            Logger.externalLogger.error("EXCEPTION\n Message: ", ex);
            throw ex;
        }
    }

    @Override
    @WebMethod
    @Transactional(rollbackFor = Exception.class)
    public int addScales(Scales scales) throws RemoteException, Exception {

        Logger.externalLogger.debug("Adding Scales:\n" + scales.toString());

        try {
            // The scales number is narrowed to short to match the Device key type, so numbers
            // outside the short range wrap around.
            Device device = em.find(Device.class, new Integer(scales.getScalesNumber()).shortValue());
            if (device != null) {
                throw new Exception("Весы с номером " + scales.getScalesNumber()
                        + " уже существуют");
            }

            device = new Device();

            device.setAddress(scales.getAddress());
            device.setPort(scales.getPort());
            device.setDeviceName(scales.getScalesName());
            device.setDeviceNumber(new Integer(scales.getScalesNumber()).shortValue());
            if (scales.isNotLoad()) {
                device.setDoNotLoad(new Integer(1).shortValue());
            } else {
                device.setDoNotLoad(new Integer(0).shortValue());
            }
            // The scales model must already exist as a DeviceType. An unknown model aborts the
            // whole addition.
            DeviceType deviceType = em.find(DeviceType.class, scales.getScalesModel());
            if (deviceType == null) {
                throw new Exception("Весы такого типа не поддерживаются");
            }
            device.setDeviceType(deviceType);

            device.setGoodsInScales(null);
            device.setGoodsStates(null);
            device.setStatus(new Integer(scales.getStatus()).shortValue());

            Query query;

            // Matched groups get the device added to their device set, but device.setGoodsGroups
            // is not called on this branch. The link is kept only from the group side.
            if (scales.getProductsGroupsList() != null && !scales.getProductsGroupsList().isEmpty()) {
                // As with scales numbers, group numbers are built into the query with a trailing
                // ", " that is then removed.
                String strQuery = "SELECT goodsGroup FROM GoodsGroup goodsGroup WHERE goodsGroup.groupNumber IN (";
                for (Integer groupNumber : scales.getProductsGroupsList()) {
                    strQuery += groupNumber.toString() + ", ";
                }
                strQuery = strQuery.substring(0, strQuery.length() - 2);
                strQuery += ")";
                query = em.createQuery(strQuery);

                List<GoodsGroup> groupsList = query.getResultList();

                Set<GoodsGroup> groupsSet = new HashSet<GoodsGroup>(groupsList);

                // Попутно добавляем группу, чтоб при вершение транзакции все отобразилось
                for (GoodsGroup goodsGroup : groupsSet) {
                    if (goodsGroup.getDevices() == null) {
                        goodsGroup.setDevices(new HashSet<Device>());
                    }
                    goodsGroup.getDevices().add(device);
                }
            } else {
                device.setGoodsGroups(null);
            }

            // Проверяем отделы на существование (чтобы исключения в топку)
            if (scales.getDepartmentNumbersList() != null) {
                String strQuery = "SELECT depart FROM Depart depart WHERE depart.departNumber IN (";
                for (Integer departNumber : scales.getDepartmentNumbersList()) {
                    strQuery += departNumber.toString() + ", ";
                }
                strQuery = strQuery.substring(0, strQuery.length() - 2);
                strQuery += ")";
                query = em.createQuery(strQuery);

                List<Depart> departsList = query.getResultList();

                Set<Depart> departsSet = new HashSet<Depart>(departsList);
                device.setDeparts(departsSet);

                // Попутно добавляем весы в отделы, чтоб при вершение транзакции все отобразилось
                for (Depart depart : departsSet) {
                    if (depart.getDevices() == null) {
                        depart.setDevices(new HashSet<Device>());
                    }
                    depart.getDevices().add(device);
                }
            } else {
                device.setDeparts(null);
            }

            // The device is persisted and pushed through updateDevice before it is registered in
            // ScalesComponent. If anything earlier throws, it is never registered.
            em.persist(device);

            updateDevice(device);

            ScalesComponent.addDevice(device);

        } catch (Exception ex) {
            Logger.externalLogger.error("EXCEPTION\n Message: ", ex);
            throw ex;
        }
        return 0;
    }

    /**
     * Returns true when any entry matches both the state's department number and the goods code.
     * States without a department never match. An empty list gives false.
     */
    @Transactional(rollbackFor = Exception.class)
    private boolean containsGoodsState(GoodsState goodsState, List<ProductInDepart> productInDeparts) {
        boolean ans = false;
        for (ProductInDepart productInDepart : productInDeparts) {
            if (goodsState.getDepart() != null) {
                Integer departmentNumber = new Integer(productInDepart.getDepartmentNumber());
                Integer goodsDepartNumber = new Integer(goodsState.getDepart().getDepartNumber().intValue());
                if (departmentNumber.equals(goodsDepartNumber)
                        && goodsState.getGoods().getCode().equals(productInDepart.getProductCode())) {
                    ans = true;
                }
            }
        }
        return ans;
    }

    /**
     * Settings row 1 must exist, or settings.getPluAsLoadCode() throws a NullPointerException.
     */
    private Integer generatePlu(Device device, String barcode) throws Exception {
        Settings settings = em.find(Settings.class, new Integer(1));

        // Если не PLU по коду прогрузки
        Integer plu = new Integer(1);
        // With PLU-by-load-code off, this looks for the smallest free PLU starting at 1. Each pass
        // scans all of the device's goods-in-scale entries and moves up by one while a clash
        // remains. If the PLUs in use are {1, 2, 4}, the result is 3.
        if (settings.getPluAsLoadCode().intValue() == 0) {
            boolean flag = true;
            while (flag) {
                flag = false;
                for (Object item : device.getGoodsInScales()) {
                    GoodsInScale gis = (GoodsInScale) item;
                    if (plu.equals(gis.getId().getPlu())) {
                        flag = true;
                    }
                }
                if (flag) {
                    plu++;
                }
            }
        } else {
            // The prefix is read from the first character only, while the code is taken from index
            // 2 on. For "2100042" the prefix is 2 and the code is 00042, so with offset 100 the
            // PLU is 142.
            Integer prefix = Integer.parseInt(barcode.substring(0, 1));
            String barcodeWithoutPrefix = barcode.substring(2);
            PrefixSettings prefixSettings = em.find(PrefixSettings.class, prefix);
            Integer offset = new Integer(0);
            // A prefix with no settings row uses an offset of 0.
            if (prefixSettings != null) {
                offset = prefixSettings.getOffset();
            }

            try {
                // A code part that is not numeric, or that overflows int, turns into a generic PLU
                // generation error.
                plu = Integer.parseInt(barcodeWithoutPrefix) + offset.intValue();
            } catch (NumberFormatException ex) {

                throw new Exception("Не могу сгенерировать PLU по штрихкоду");
            }
        }
        return plu;
    }

    @Override
    @WebMethod
    @Transactional(rollbackFor = Exception.class)
    public Department getDepartment(int departmentNumber) throws RemoteException, Exception {

        Department department = null;
        try {

            // The department number is narrowed to short for the lookup, the same as the Depart
            // key type.
            Depart depart = em.find(Depart.class, new Integer(departmentNumber).shortValue());
            if (depart == null) {
                throw new Exception("Отдел " + departmentNumber + " не найден");
            }
            department = new Department();
            department.setDepartmentName(depart.getDepartName());
            department.setDepartmentNumber(depart.getDepartNumber().shortValue());
            List<Integer> scalesNumberList = new ArrayList<Integer>();
            // A null device set gives an empty scales list instead of failing.
            if (depart.getDevices() != null) {
                for (Device device : depart.getDevices()) {
                    scalesNumberList.add(Integer.valueOf(device.getDeviceNumber().intValue()));
                }
            }
            department.setScalesNumberList(scalesNumberList);

        } catch (Exception ex) {
            Logger.externalLogger.error("Exception: ", ex);
            throw ex;
        }

        return department;
    }

    @Override
    @WebMethod
    @Transactional(rollbackFor = Exception.class)
    public List<Department> getDepartmentList() throws Exception {
        List<Department> departments = new ArrayList<Department>();
        try {
            Query query = em.createQuery("SELECT depart FROM Depart depart");

            List<Depart> departs = query.getResultList();
            
            Logger.externalLogger.debug("\n" + departs.size() + "departments");
            
            Department department;
            for (Depart d : departs) {
                department = new Department();
                department.setDepartmentName(d.getDepartName());
                department.setDepartmentNumber(d.getDepartNumber().shortValue());
                List<Integer> scalesNumberList = new ArrayList<Integer>();
                // Unlike getDepartment, this loop does not check getDevices() for null.
                for (Device device : d.getDevices()) {
                    scalesNumberList.add(Integer.valueOf(device.getDeviceNumber().intValue()));
                }
                department.setScalesNumberList(scalesNumberList);
                departments.add(department);
            }
        } catch (Exception ex) {
            Logger.externalLogger.error("Error while getting departments list, EXCEPTION: ", ex);
            throw ex;
        }
        return departments;
    }

    @Override
    @WebMethod
    @Transactional(rollbackFor = Exception.class)
    public List<DepartmentToScalesLink> getDepartmentToScalesLinkList() throws RemoteException, Exception {
        List<DepartmentToScalesLink> links = new ArrayList<DepartmentToScalesLink>();
        try {
            Query query = em.createQuery("SELECT device FROM Device device");
            // getResultList returns a list, possibly empty, so this null check does not signal an
            // empty device table. That result is also discarded.
            if (query.getResultList() == null) {
                throw new Exception("Весы отсутствуют");
            }

            query = em.createQuery("SELECT depart FROM Depart depart");
            List<Depart> departs = query.getResultList();
            if (departs == null) {
                throw new Exception("Отделы отсутствуют");
            }

            for (Depart depart : departs) {
                // Departments with no device set contribute no links. Each department/scales pair
                // gives one link.
                if (depart.getDevices() != null) {
                    for (Device device : depart.getDevices()) {
                        DepartmentToScalesLink link = new DepartmentToScalesLink(depart.getDepartNumber().shortValue(),
                                device.getDeviceNumber().shortValue());
                        links.add(link);
                    }
                }
            }
        } catch (Exception ex) {
            Logger.externalLogger.error("Error while getting department to scales link list, EXCEPTION: ", ex);
            throw ex;
        }
        return links;
    }
}
