package ru.garveza;

import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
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
import ru.garveza.JPAEntities.GoodsState;
import ru.garveza.remote.IScalesComponent;

@SOAPBinding(style = SOAPBinding.Style.RPC)
public class ScalesImpl implements  IScalesComponent{

    @PersistenceContext
    private EntityManager em;



    @Override
    @WebMethod
    @Transactional(rollbackFor = {java.lang.Exception.class})
    public List<ProductInDepart> getProductSingleStateList(ProductsFilter filter) throws Exception {
        // Метод ищет товары из определенных отделов без дублей..
        if (filter == null) return getProductSingleStateList();
        List<ProductInDepart> productInDepartList = new ArrayList<ProductInDepart>();

        String qryString = "SELECT g.code, g.type, g.goodsName, g.priceBase, m.messageNumber, gs.barCode, gis.datein, " +
                "gs.price, gs.addPrice1, gs.addPrice2, gs.addPrice3, gs.validity, gs.status, " +
                "dep.departNumber, dep.departName, sc.deviceNumber " +
                "FROM Goods g " +
                "LEFT JOIN g.goodsStates gs " +
                "LEFT JOIN g.goodsGroups gr " +
                "LEFT JOIN g.messages m " +
                "LEFT JOIN gs.goodsInScales gis " +
                "LEFT JOIN gs.depart dep " +
                "LEFT JOIN gs.device sc " +
                "LEFT JOIN dep.devices depsc " +
                "LEFT JOIN gr.devices grsc " +
                "WHERE (gs.status = 1)";
        // Parameter names must match the ":name" placeholders added to the query text. Each one is
        // bound after createQuery.
        Map<String, Object> qryParams = new HashMap<String, Object>();

        // формирование запроса на основе данных объекта ProductsFilter
        // (строковые значения передаются как параметры запроса)
        if (filter.getGoodsName() != null) {
            // The column and the value are both upper-cased, so the match ignores case. EQUAL uses
            // "=", CONTAINS wraps the value in %...% and STARTS_WITH appends %. Values are bound
            // as named parameters.
            qryString += " AND (UPPER(g.goodsName)";
            switch (filter.getGoodsNameFindType()) {
                case EQUAL:
                    qryString += " = :goodsName";
                    qryParams.put("goodsName", filter.getGoodsName().toUpperCase());
                    break;
                case CONTAINS:
                    qryString += " LIKE :goodsName";
                    qryParams.put("goodsName", "%" + filter.getGoodsName().toUpperCase() + "%");
                    break;
                case STARTS_WITH:
                    qryString += " LIKE :goodsName";
                    qryParams.put("goodsName", filter.getGoodsName().toUpperCase() + "%");
                    break;
            }
            qryString += ")";
        }
        if (filter.getProductCode() != null) {
            qryString += " AND (UPPER(g.code)";
            switch (filter.getProductCodeFindType()) {
                case EQUAL:
                    qryString += " = :productCode";
                    qryParams.put("productCode", filter.getProductCode().toUpperCase());
                    break;
                case CONTAINS:
                    qryString += " LIKE :productCode";
                    qryParams.put("productCode", "%" + filter.getProductCode().toUpperCase() + "%");
                    break;
                case STARTS_WITH:
                    qryString += " LIKE :productCode";
                    qryParams.put("productCode", filter.getProductCode().toUpperCase() + "%");
                    break;
            }
            qryString += ")";
        }
        if (filter.getBarcode() != null) {
            qryString += " AND (UPPER(gs.barCode)";
            switch (filter.getBarcodeFindType()) {
                case EQUAL:
                    qryString += " = :barcode";
                    qryParams.put("barcode", filter.getBarcode().toUpperCase());
                    break;
                case CONTAINS:
                    qryString += " LIKE :barcode";
                    qryParams.put("barcode", "%" + filter.getBarcode().toUpperCase() + "%");
                    break;
                case STARTS_WITH:
                    qryString += " LIKE :barcode";
                    qryParams.put("barcode", filter.getBarcode().toUpperCase() + "%");
                    break;
            }
            qryString += ")";
        }
        // PLU is a number and is put straight into the query text. CONTAINS and STARTS_WITH add
        // nothing here, which leaves an empty "(gs.plu)" group.
        if (filter.getPLU() != null) {
            qryString += " AND (gs.plu";
            switch (filter.getPLUFindType()) {
                case EQUAL:
                    qryString += " = " + filter.getPLU();
                    break;
                case CONTAINS:
                    break;
                case STARTS_WITH:
                    break;
                case MORE_THAN:
                    qryString += " > " + filter.getPLU();
                    break;
                case LESS_THAN:
                    qryString += " < " + filter.getPLU();
                    break;
            }
            qryString += ")";
        }
        // Weight type WEIGHT maps to g.type 0 and NON_WEIGHT to 1, the same codes the row mapping
        // reads back below.
        if (filter.getWeight() != null) {
            qryString += " AND (g.type";
            switch (filter.getWeight()) {
                case WEIGHT:
                    qryString += " = 0";
                    break;
                case NON_WEIGHT:
                    qryString += " = 1";
                    break;
            }
            qryString += ")";
        }

        // An empty list adds no condition. One entry uses "=" and several use IN. For departments
        // 1, 4 and 7 this gives "dep.departNumber IN (1,4,7)".
        if (filter.getSelectedDepartaments().size() > 0) {
            if (filter.getSelectedDepartaments().size() != 1) {
                qryString += " AND (dep.departNumber IN (";
                for (int i = 0; i < filter.getSelectedDepartaments().size(); i++) {
                    Department item = filter.getSelectedDepartaments().get(i);
                    if (i == 0) qryString += item.getDepartmentNumber();
                    else qryString += "," + item.getDepartmentNumber();
                }
                qryString += "))";
            } else
                qryString += " AND (dep.departNumber = " + filter.getSelectedDepartaments().get(0).getDepartmentNumber() + ")";
        }

        // A device matches in three ways: a state bound directly to it, its department, or its
        // goods group. Hence one condition is built per join, joined by OR. For devices 3 and 5
        // this gives "sc.deviceNumber IN (3,5) OR depsc.deviceNumber IN (3,5) OR grsc.deviceNumber
        // IN (3,5)".
        if (filter.getSelectedDevices().size() > 0) {
            if (filter.getSelectedDevices().size() != 1) {
                String s1 = "sc.deviceNumber IN (";
                String s2 = "depsc.deviceNumber IN (";
                String s3 = "grsc.deviceNumber IN (";

                for (int i = 0; i < filter.getSelectedDevices().size(); i++) {
                    Scales item = filter.getSelectedDevices().get(i);
                    if (i == 0) {
                        s1 += item.getScalesNumber();
                        s2 += item.getScalesNumber();
                        s3 += item.getScalesNumber();
                    }
                    else {
                        s1 += "," + item.getScalesNumber();
                        s2 += "," + item.getScalesNumber();
                        s3 += "," + item.getScalesNumber();
                    }
                }
                s1 += ")";
                s2 += ")";
                s3 += ")";
                qryString += " AND (" + s1 + " OR " + s2 + " OR " + s3 + ")";
            }
            else
                qryString += " AND (" +
                        "sc.deviceNumber = " + filter.getSelectedDevices().get(0).getScalesNumber() +
                        " OR depsc.deviceNumber = " + filter.getSelectedDevices().get(0).getScalesNumber() +
                        " OR grsc.deviceNumber = " + filter.getSelectedDevices().get(0).getScalesNumber() +
                    ")";
        }

        if (filter.getSelectedProductsGroups().size() > 0) {
            if (filter.getSelectedProductsGroups().size() != 1) {
                qryString += " AND (gr.groupNumber IN (";
                for (int i = 0; i < filter.getSelectedProductsGroups().size(); i++) {
                    ProductsGroup item = filter.getSelectedProductsGroups().get(i);
                    if (i == 0) qryString += item.getNumber();
                    else qryString += "," + item.getNumber();
                }
                qryString += "))";
            } else
                qryString += " AND (gr.groupNumber = " + filter.getSelectedProductsGroups().get(0).getNumber() + ")";
        }
        // Конец формирования запроса
        try {
            Logger.externalLogger.debug("Getting ProductSingleStateList(ProductsFilter filter)");
            Logger.externalLogger.debug("Query is \"" + qryString + "\"");
            Query query = em.createQuery(qryString);
            for (Map.Entry<String, Object> qryParam : qryParams.entrySet()) {
                query.setParameter(qryParam.getKey(), qryParam.getValue());
            }
            // Each row is an Object[] whose positions follow the SELECT list: 0 code, 1 type, 2
            // name, 3 base price, 4 message number, 5 barcode, 6 datein, 7 to 10 prices, 11
            // validity, 12 status, 13 and 14 department, 15 device. Adding or reordering columns
            // shifts every index below.
            List<Object[]> resultSet = (ArrayList<Object[]>)query.getResultList();
            ProductInDepart productInDepart;
            for (Object[] resultRow : resultSet){
                productInDepart = new ProductInDepart();
                // A row without a product code is logged and skipped, so it never reaches the
                // result list.
                if (resultRow[0] == null) {
                    Logger.errorLogger.debug("Query returns empty ProductCode");
                    continue;
                }
                else productInDepart.setProductCode(resultRow[0].toString());
                // Only a non-null type sets the weight type; a null type leaves it unset. Type 0
                // maps to WEIGHT, 1 to NON_WEIGHT, and any other value also falls back to WEIGHT.
                if (resultRow[1] == null || resultRow[1] == null){}
                else switch (Integer.parseInt(resultRow[1].toString())) {
                    case (0): productInDepart.setWeightType(WeightType.WEIGHT); break;
                    case (1): productInDepart.setWeightType(WeightType.NON_WEIGHT); break;
                    default: productInDepart.setWeightType(WeightType.WEIGHT); break;
                }
                productInDepart.setProductName(resultRow[2] == null ? "" : resultRow[2].toString());
                // Null numeric columns become 0, but a non-integer string makes Integer.parseInt
                // throw. The catch below then logs it and rethrows, so the transaction rolls back.
                productInDepart.setPriceBase(resultRow[3] == null ? 0 : Integer.parseInt(resultRow[3].toString()));
                productInDepart.setMessageNumber(resultRow[4] == null ? null : Integer.parseInt(resultRow[4].toString()));
                productInDepart.setBarcode(resultRow[5] == null ? null : resultRow[5].toString());
                // The date is rebuilt from its string form, so Timestamp.valueOf needs the
                // "yyyy-mm-dd hh:mm:ss[.f]" layout that toString yields; any other layout throws
                // IllegalArgumentException.
                productInDepart.setDatein(resultRow[6] == null ? null : Timestamp.valueOf(resultRow[6].toString()));
                productInDepart.setPrice(resultRow[7] == null ? 0 : Integer.parseInt(resultRow[7].toString()));
                productInDepart.setAddPrice1(resultRow[8] == null ? 0 : Integer.parseInt(resultRow[8].toString()));
                productInDepart.setAddPrice2(resultRow[9] == null ? 0 : Integer.parseInt(resultRow[9].toString()));
                productInDepart.setAddPrice3(resultRow[10] == null ? 0 : Integer.parseInt(resultRow[10].toString()));
                productInDepart.setExpiresIn(resultRow[11] == null ? 0 : Integer.parseInt(resultRow[11].toString()));
                // Status 1 maps to ACTUAL, 2 to NOTACTUAL, any other number to ERROR, and null
                // leaves it unset. The WHERE clause keeps only status 1, so rows here are ACTUAL.
                if (resultRow[12] == null || resultRow[12] == null){}
                else switch (Integer.parseInt(resultRow[12].toString())) {
                    case (1): productInDepart.setStatus(Status.ACTUAL); break;
                    case (2): productInDepart.setStatus(Status.NOTACTUAL); break;
                    default: productInDepart.setStatus(Status.ERROR); break;
                }
                productInDepart.setDepartmentNumber(resultRow[13] == null ? 0 : Integer.parseInt(resultRow[13].toString()));
                productInDepart.setDepartmentName(resultRow[14] == null ? null : resultRow[14].toString());
                productInDepart.setScalesNumber(resultRow[15] == null ? 0 : Integer.parseInt(resultRow[15].toString()));
                // Duplicates are dropped with contains(), so this relies on ProductInDepart.equals
                // and costs a linear scan per row. The outer joins to groups, messages and devices
                // can yield the same state many times.
                if (productInDepartList.contains(productInDepart)) continue; //Проверяем нет ли такого
                productInDepartList.add(productInDepart);
            }
            Logger.externalLogger.debug("Products In Departs:\n" + productInDepartList.toString());
            return productInDepartList;
        }
        catch (Exception ex){
            Logger.externalLogger.error("Error while gettings products in departs, exception: ", ex);
            throw  ex;
        }
    }

    @Override
    @WebMethod
    @Transactional(rollbackFor = {java.lang.Exception.class})
    public List<Product> getProductsList() throws RemoteException, Exception {
        List<Product> products = new ArrayList<Product>();
        Logger.externalLogger.debug("Getting products list");
        try {
            Query query = em.createQuery("SELECT g FROM Goods g");
            List<Goods> goods = query.getResultList();
            // The set removes repeated entities, and the order of the products is unspecified.
            Set<Goods> goodsSet = new HashSet<Goods>(goods);
            products = getProductsFromGoods(goodsSet);
        }
        catch (Exception ex){
            Logger.externalLogger.error("Error while gettings products list, exception: ", ex);
            throw  ex;
        }
        Logger.externalLogger.debug("Products: \n" + products.toString());
        return products;
    }

    @Override
    @WebMethod
    @Transactional(rollbackFor = {java.lang.Exception.class})
    public Scales getScales(int scalesNumber) throws RemoteException, Exception {
        Scales scales = null;
        try {
            // Device is looked up by a short key. The int is narrowed to short, so a number
            // outside the short range wraps and may find another device.
            Device device = em.find(Device.class, new Integer(scalesNumber).shortValue());
            // A missing device is reported as an exception, not as a null result.
            if (device == null) throw new Exception("Весы " + scalesNumber + " не найдены");
            scales = new Scales();
            scales.setScalesName(device.getDeviceName());
            scales.setAddress(device.getAddress());
            // A null doNotLoad is read as "load". Any nonzero value marks the scales as not
            // loaded.
            scales.setNotLoad(device.getDoNotLoad() != null && device.getDoNotLoad().shortValue()!=0);
            scales.setPort(device.getPort());
            scales.setScalesModel(device.getDeviceType().getTypeName());
            scales.setScalesNumber(device.getDeviceNumber().shortValue());
            scales.setStatus(device.getStatus().shortValue());
            List<Integer> productsGroupsList = new ArrayList<Integer>();
            List<Integer> departmentNumbersList = new ArrayList<Integer>();
            // Null collections are tolerated here and give empty lists. getScalesFromDevices below
            // iterates without this check.
            if (device.getDeparts()!=null)
                for (Depart depart : device.getDeparts()) departmentNumbersList.add(depart.getDepartNumber().intValue());
            if (device.getGoodsGroups()!=null)
                for (GoodsGroup goodsGroup : device.getGoodsGroups()) productsGroupsList.add(goodsGroup.getGroupNumber());
            scales.setProductsGroupsList(productsGroupsList);
            scales.setDepartmentNumbersList(departmentNumbersList);
        }
        catch (Exception ex){
            Logger.externalLogger.error("Error while gettings products list, exception: ", ex);
            throw  ex;
        }
        return scales;
    }

    /**
     * This annotation sits on a private method that is called from inside the class, so it runs
     * within the caller's transaction.
     */
    @Transactional(rollbackFor = {java.lang.Exception.class})
    private List<Scales> getScalesFromDevices(Set<Device> devices) throws Exception{
        List<Scales> scalesList = new ArrayList<Scales>();
        for (Device d : devices) {
            Scales scales = new Scales();
            scales.setAddress(d.getAddress());
            scales.setPort(d.getPort());
            scales.setScalesModel(d.getDeviceType().getTypeName());
            scales.setScalesName(d.getDeviceName());
            scales.setScalesNumber(d.getDeviceNumber().shortValue());
            scales.setStatus(d.getStatus().shortValue());

            // A null doNotLoad counts as loadable, the same rule as in getScales.
            if (d.getDoNotLoad() == null) scales.setNotLoad(false); else
                scales.setNotLoad(d.getDoNotLoad().shortValue() != 0);

            //Составляем списки отделов и групп товаров
            List<Integer> departmentNumbersList = new ArrayList<Integer>();
            for (Depart dep : d.getDeparts()) {
                departmentNumbersList.add(dep.getDepartNumber().intValue());
            }
            List<Integer> productsGroupsNumbersList = new ArrayList<Integer>();
            for (GoodsGroup g : d.getGoodsGroups()) {
                productsGroupsNumbersList.add(g.getGroupNumber().intValue());
            }

            scales.setDepartmentNumbersList(departmentNumbersList);
            scales.setProductsGroupsList(productsGroupsNumbersList);
            scalesList.add(scales);
        }
        return scalesList;
    }

    @Override
    @WebMethod
    @Transactional(rollbackFor = {java.lang.Exception.class})
    public List<Scales> getScalesList() throws Exception {
        List<Scales> scalesList = null;
        Logger.externalLogger.debug("Getting scales list");
        try {
            Query query = em.createQuery("SELECT d From Device d");
            List<Device> devices = query.getResultList();
            // The set removes repeated entities before they are converted. HashSet has no order,
            // so the order of the returned list is unspecified.
            Set<Device> devicesSet = new HashSet<Device>(devices);
            scalesList = getScalesFromDevices(devicesSet);
        }
        catch (Exception ex){
            Logger.externalLogger.error("Error while gettings scales list, exception: ", ex);
            throw  ex;
        }
        Logger.externalLogger.debug("Scales: \n" + scalesList.toString());
        return scalesList;
    }

    @Override
    @WebMethod
    @Transactional(rollbackFor = {java.lang.Exception.class})
    public List<String> getScalesTypeList() throws RemoteException, Exception {
        List<String> deviceTypesList = new ArrayList<String>();
        try {
            Query query = em.createQuery("SELECT deviceType FROM DeviceType deviceType");
            List<DeviceType> deviceTypes = query.getResultList();
            for (DeviceType deviceType:deviceTypes){
                deviceTypesList.add(deviceType.getTypeName());
            }
        }
        catch (Exception ex){
            Logger.externalLogger.error("Error while gettings scales types list, exception: ", ex);
            throw  ex;
        }

        return deviceTypesList;
    }

    private int loadProduct(Goods goods) throws Exception {
        Logger.externalLogger.debug(">> loadingProduct");

        // Only devices with doNotLoad = 0 take part. A device with a null doNotLoad does not match
        // this comparison, so it is skipped.
        Query query = em.createQuery("SELECT device FROM Device device WHERE device.doNotLoad = 0");
        List<Device> devices = query.getResultList();
        for (Device device:devices){
            loadProductToDevice(goods, device);
        }

        Logger.externalLogger.debug("<< loadingProduct");
        // Always returns 0. Failures surface only as exceptions.
        return 0;
    }

    /**
     * Загружает товар на весы: состояние, привязанное к этим весам, иначе по группам товаров весов,
     * иначе по отделам весов.
     */
    private int loadProductToDevice(Goods goods, Device device) throws Exception {
        Logger.externalLogger.debug("Loading Product to device");
        GoodsState goodsState;
        //Ищем состояние товара, привязанное к этим весам
        for( Iterator<GoodsState> build = goods.getGoodsStates().iterator(); build.hasNext();){
            goodsState = build.next();
            if (goodsState.getDevice() != null){
                if (goodsState.getDevice().getDeviceNumber().compareTo(device.getDeviceNumber()) == 0){
                    loadProductToDevice(goodsState, device);
                    return 0;
                }
            }
        }
        // When the device has goods groups, loading goes by group only and departments are
        // ignored, even if no group contains the goods. If several groups contain the goods,
        // selectGoodsState runs once per group.
        if (device.getGoodsGroups() != null && !device.getGoodsGroups().isEmpty()) {
            for (GoodsGroup gg : device.getGoodsGroups()) {
                if (gg.getGoodses().contains(goods)) {
                    GoodsState goodsState1 = selectGoodsState(goods, device);
                    if (goodsState1 != null) loadProductToDevice(goodsState1, device);
                }
            }
            return 0;
        }
        // Department fallback: only active states (status 1) of this department that are not bound
        // to any device are loaded. Each matching state is loaded separately.
        for (Depart depart : device.getDeparts()) {
            Logger.externalLogger.debug("Loading from depart " + depart.getDepartNumber());
            for (GoodsState goodsState1 : goods.getGoodsStates()) {
                    if (goodsState1.getStatus() == 1 && goodsState1.getDepart() != null
                            && goodsState1.getDepart().getDepartNumber().equals(depart.getDepartNumber())
                            && goodsState1.getDevice() == null)
                        loadProductToDevice(goodsState1, device);
            }
        }
        return 0;
    }

}
