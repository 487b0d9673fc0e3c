package ru.garveza;

import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.jws.WebMethod;
import javax.jws.soap.SOAPBinding;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.PersistenceException;
import javax.persistence.Query;

import org.hibernate.NonUniqueObjectException;
import org.springframework.transaction.annotation.Transactional;
import ru.garveza.JPAEntities.Depart;
import ru.garveza.JPAEntities.Device;
import ru.garveza.JPAEntities.DeviceType;
import ru.garveza.JPAEntities.Goods;
import ru.garveza.JPAEntities.GoodsGroup;
import ru.garveza.JPAEntities.GoodsInScale;
import ru.garveza.JPAEntities.GoodsInScaleId;
import ru.garveza.JPAEntities.GoodsState;
import ru.garveza.JPAEntities.Messages;
import ru.garveza.JPAEntities.Settings;
import ru.garveza.remote.IScalesComponent;

@SOAPBinding(style=SOAPBinding.Style.RPC)
public class ScalesImpl implements IScalesComponent {

    @PersistenceContext
    private EntityManager em;
    private static int[] $SWITCH_TABLE$ru$garveza$WeightType;

    /**
     * Makes sure the goods state is bound to the given device and always returns 0; every failure
     * is reported by throwing instead. Nothing happens when the state is already bound to this
     * device, when the device has doNotLoad set, or when the state status is not 1.
     */
    private int loadProductToDevice(GoodsState goodsState, Device device) throws Exception {
        boolean loaded = false;
        if (goodsState.getGoodsInScales() != null) {
            for (GoodsInScale ggs : goodsState.getGoodsInScales()) {
                // Device numbers are compared with compareTo, not ==, because the boxed Short
                // values may be different objects holding the same number.
                if (ggs.getId().getDeviceNumber().compareTo(device.getDeviceNumber()) == 0) {
                    loaded = true;
                    return 0;
                }
            }
        }
        if (loaded == false) {
              // Загружаем только если загрузка на весы не запрещена и статус состояния товара равен 1
            if (device.getDoNotLoad() == 0 && goodsState.getStatus() == 1) {
                // повторно используем существующие привязки этого PLU к весам
                if (goodsState.getPlu() != null) {
                    // The device number and PLU are joined into the query text as numbers and not
                    // passed as parameters, so a null PLU could never reach this point; the
                    // enclosing check guarantees that.
                    Query query = em.createQuery("SELECT goodsInScale FROM " +
                            "GoodsInScale goodsInScale WHERE goodsInScale.id.deviceNumber = " +
                            device.getDeviceNumber() + " AND " +
                            "goodsInScale.id.plu = " + goodsState.getPlu());

                    List<GoodsInScale> goodsInScaleList = (List<GoodsInScale>) query.getResultList();

                    // When this PLU already has bindings on the device, each one is taken over by
                    // the current state, and no new row is created.
                    if (goodsInScaleList != null && goodsInScaleList.isEmpty() == false) {
                        for (GoodsInScale gis : goodsInScaleList) {
                            // Setting datein to the current time marks the binding as changed, so
                            // the scale gets the new data.
                            gis.setDatein(new Timestamp(new Date().getTime()));

                            // The binding is first removed from the set of the state that held it
                            // before, so that the old state does not keep pointing at a binding it
                            // no longer owns.
                            if (gis.getGoodsState() != null) {
                                gis.getGoodsState().getGoodsInScales().remove(gis);
                            }

                            gis.setGoodsState(goodsState);
                            em.merge(gis);
                        }

                        return 0;
                    }
                }

                    // create mapping for new goodsState
                GoodsInScale goodsInScale = null;
                // When the state has no PLU yet, one is generated from the device and the barcode;
                // the state itself is not given the new value.
                Integer plu = goodsState.getPlu();
                if (plu == null) {
                    plu = generatePlu(device, goodsState.getBarCode());
                }

                // The lookup uses the composite key (device number, PLU). A row found here means
                // some other state held this PLU on the device, and that row gets reassigned
                // further down.
                goodsInScale = getGoodsInScale(device, plu);

                if (goodsInScale == null) {
                    goodsInScale = new GoodsInScale();
                    try {
                        // Building the key only stores values in memory, so the
                        // NonUniqueObjectException handler here only turns that exception into a
                        // readable message if it is ever raised.
                        goodsInScale.setId(new GoodsInScaleId((Short) device.getDeviceNumber(), plu));
                    } catch (NonUniqueObjectException ex) {
                        throw new Exception("PLU с номером " + plu +
                            " уже привязана к весам " + device.getDeviceNumber());
                    }

                    goodsInScale.setDevice(device);
                    goodsInScale.setGoodsState(goodsState);
                    goodsInScale.setDatein(new Timestamp(new Date().getTime()));
                    // A new binding starts at state id 0 and status 0.
                    goodsInScale.setCurrentStateId(Long.valueOf(0));
                    goodsInScale.setStatus(Short.valueOf((short) 0));

                    // The loading mode comes from the settings row with key 1. If that row does
                    // not exist, getLoadingMode is called on null and throws.
                    Settings settings = em.find(Settings.class, Integer.valueOf(1));
                    GregorianCalendar c = new GregorianCalendar();
                    // в режиме 1 дата загрузки отодвигается в далёкое будущее
                    switch (settings.getLoadingMode().intValue()) {
                        case 0:
                            c.set(1980, 0, 1);
                            break;
                        case 1:
                            c.set(3000, 0, 1);
                            break;
                        case 2:
                            c.set(1980, 0, 1);
                            break;
                        default:
                            c.set(1980, 0, 1);
                            break;
                    }
                    goodsInScale.setDateToLoad(new Timestamp(c.getTime().getTime()));
                    try {
                        // The new row is persisted first and both owning collections are updated
                        // after it, so the merges of the device and the state can find the binding
                        // as a managed entity.
                        em.persist(goodsInScale);
                        Logger.externalLogger.debug("-- persisted ");    
                        if (device.getGoodsInScales() == null) {
                            device.setGoodsInScales(new HashSet<GoodsInScale>());
                        }
                        device.getGoodsInScales().add(goodsInScale);
                        em.merge(device);
                        if (goodsState.getGoodsInScales() == null){
                            goodsState.setGoodsInScales(new HashSet<GoodsInScale>());
                        }
                        goodsState.getGoodsInScales().add(goodsInScale);
                        em.merge(goodsState);
                        Logger.externalLogger.debug("-- merged ");
                        // Flushing here makes constraint violations appear inside this try block.
                        // They are then logged and thrown again with the PLU and the device in the
                        // message, and are not left to the commit.
                        em.flush();
                        Logger.externalLogger.debug("-- flushed ");
                    } catch (NonUniqueObjectException ex) {
                        Logger.externalLogger.error("Ошибка при привязке PLU " +
                            goodsInScale.getId().getPlu() + " к весам" +
                            goodsInScale.getId().getDeviceNumber(), ex);

                        // The message is built with goodsState.getPlu(), which is null when the
                        // PLU was just generated.
                        throw new Exception("PLU с номером " + goodsState.getPlu() +
                            " уже привязана к весам " + device.getDeviceNumber() );
                    } catch (PersistenceException ex) {
                        Logger.externalLogger.error("Ошибка при привязке PLU " +
                            goodsInScale.getId().getPlu() + " к весам" +
                            goodsInScale.getId().getDeviceNumber(), ex);
                    throw new PersistenceException("Ошибка при привязке PLU " +
                            goodsInScale.getId().getPlu() + " к весам" +
                            goodsInScale.getId().getDeviceNumber() );
                    }

                    // Adding the binding to the same Set a second time does nothing, because the
                    // identical instance is already in it.
                    goodsInScale.getDevice().getGoodsInScales().add(goodsInScale);
                    if (goodsState.getGoodsInScales() != null) {
                        goodsState.getGoodsInScales().add(goodsInScale);
                    } else {
                        Set<GoodsInScale> goodsInScalesSet = new HashSet<GoodsInScale>();
                        goodsInScalesSet.add(goodsInScale);

                        goodsState.setGoodsInScales(goodsInScalesSet);
                    }
                } else {
                    // A binding found by key is reassigned to this state. It stays in the set of
                    // its former state, because nothing removes it from there.
                    goodsInScale.setGoodsState(goodsState);
                    goodsInScale.setDatein(new Timestamp(new Date().getTime()));
                    if (goodsState.getGoodsInScales() == null) {
                        goodsState.setGoodsInScales(new HashSet<GoodsInScale>());
                    }
                    goodsState.getGoodsInScales().add(goodsInScale);
                }
            }
        }

        Logger.externalLogger.debug("<< Loaded goods state " + goodsState.getStateId() +
            " to device " + device.getDeviceNumber());

        return 0;
    }

    private GoodsInScale getGoodsInScale(Device device, Integer plu) {
        return em.find(GoodsInScale.class,
                        new GoodsInScaleId((Short) device.getDeviceNumber(), plu));
        }

    /**
     * The department's name and number are updated, and its device set is replaced by the scales
     * in the request. Every device that was in the department before or is in it now gets
     * updateDevice. Any unknown scale number aborts the call, and the transaction is rolled back.
     */
    @Override
    @WebMethod
    @Transactional(rollbackFor=Exception.class)
    public int modifyDepartment(Department department) throws Exception {
        int returnResult = 0;
        String logMessage = "Modify department:" + department;
        Logger.externalLogger.debug(logMessage);

        try {
            List<Device> devicesToUpdate = new ArrayList<Device>();
            // A Depart is keyed by a short, so a department number outside the short range wraps
            // around. For example, 70000 becomes 4464.
            Depart depart = em.find(Depart.class, (new Integer(department.getDepartmentNumber())).shortValue());
            if (depart == null) {
                throw new Exception("Отдел " + department.getDepartmentNumber() +
                    " не найден");
            }

            depart.setDepartName(department.getDepartmentName());
            depart.setDepartNumber((new Integer(department.getDepartmentNumber())).shortValue());
            // Devices from the old set are included as well, so scales taken out of the department
            // are also refreshed.
            for (Device device : depart.getDevices()) {
                if (!devicesToUpdate.contains(device)) {
                    devicesToUpdate.add(device);
                }
            }
            Set<Device> devices = new HashSet<Device>();
            for (Integer scalesNumber : department.getScalesNumberList()) {
                Device device = em.find(Device.class, scalesNumber.shortValue());
                if (device == null) {
                    throw new Exception("Весы " + scalesNumber + " не найдены");
                }
                if (!devicesToUpdate.contains(device)) {
                    devicesToUpdate.add(device);
                }
                devices.add(device);
            }
            depart.setDevices(devices);

            for (Device device : devicesToUpdate) {
                updateDevice(device);
            }

        } catch (Exception ex) {
            Logger.externalLogger.error("Error while modifying department, exception: ", ex);
            throw ex;
        }

        return returnResult;
    }

    /**
     * Only the four texts of an existing message are rewritten. An unknown message number throws,
     * and the transaction rolls back.
     */
    @Override
    @WebMethod
    @Transactional(rollbackFor = Exception.class)
    public int modifyMessage(Message message) throws Exception {
        int returnResult = 0;

        Messages mess = em.find(Messages.class,
                new Integer(message.getMessageNumber()));

        Logger.externalLogger.debug("Modify: String 1+" + message.getMessageText1());
        Logger.externalLogger.debug("Modify: String 2+" + message.getMessageText2());
        Logger.externalLogger.debug("Modify: String 3+" + message.getMessageText3());
        Logger.externalLogger.debug("Modify: String 4+" + message.getMessageText4());

        if (mess == null) {
            throw new Exception("Сообщение не найдено");
        }
        mess.setText1(message.getMessageText1());
        mess.setText2(message.getMessageText2());
        mess.setText3(message.getMessageText3());
        mess.setText4(message.getMessageText4());

        em.merge(mess);

        return returnResult;
    }

    /**
     * The goods record is synchronised with the request: its message, name, price, type and
     * groups. States that are not in the request are retired. Each state that is in the request is
     * then created or updated.
     */
    @Override
    @WebMethod
    @Transactional(rollbackFor = Exception.class)
    public int modifyProduct(Product product) throws Exception {
        int returnResult = 0;
        String logMessage = "Modifying product";
        Logger.externalLogger.debug(logMessage);

        try {
            Goods goods = em.find(Goods.class, product.getCode());
            if (goods == null) {
                throw new Exception("Товар " + product.getCode() + " не найден");
            }
            // When the request has no message at all, the current link is left alone. A message
            // with a null number unlinks the current message. An unknown message number creates
            // that message from the request texts.
            if (product.getMessage() != null) {
                if (product.getMessage().getMessageNumber() != null) {
                    Messages mess = em.find(Messages.class,
                            new Integer(product.getMessage().getMessageNumber()));
                    if (mess == null) {
                        mess = new Messages();
                        mess.setMessageNumber(new Integer(product.getMessage().getMessageNumber()));
                        mess.setText1(product.getMessage().getMessageText1());
                        mess.setText2(product.getMessage().getMessageText2());
                        mess.setText3(product.getMessage().getMessageText3());
                        mess.setText4(product.getMessage().getMessageText4());
                        em.persist(mess);
                    }

                    goods.setMessages(mess);
                }
                else {
                    if (goods.getMessages() != null){
                        goods.getMessages().getGoodses().remove(goods);
                    }
                    goods.setMessages(null);
                }
            }
            goods.setGoodsName(product.getName());
            // The base price is cut down to a short, so values above 32767 wrap around.
            goods.setPriceBase(new Integer(product.getPriceBase()).shortValue());
            // The switch table maps the enum ordinal to a case number. Case 1 stores type 0 and
            // case 2 stores type 1. Any other mapping leaves the stored type as it is.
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
            if (goods.getGoodsGroups() != null) {
                // The loop walks over a copy because it removes entries from
                // goods.getGoodsGroups() while iterating. Iterating the live set would throw
                // ConcurrentModificationException.
                for (GoodsGroup goodsGroup : new ArrayList<GoodsGroup>(goods.getGoodsGroups())) {
                    if (product.getGroupNumbers() == null ||
                            !product.getGroupNumbers().contains(goodsGroup.getGroupNumber())) {
                        goodsGroup.getGoodses().remove(goods);
                        goods.getGoodsGroups().remove(goodsGroup);
                    }
                }
            }

            // Both sides of every requested group link are updated. A null group list means the
            // goods end up with no groups, because the loop above has already removed them all.
            if (product.getGroupNumbers() != null) {
                Set<GoodsGroup> goodsGroups = new HashSet<GoodsGroup>();
                for (Integer i : product.getGroupNumbers()) {
                    GoodsGroup gg = em.find(GoodsGroup.class, i);
                    if (gg == null) {
                        throw new Exception("Группа " + i + " не найдена");
                    }
                    goodsGroups.add(gg);
                    gg.getGoodses().add(goods);
                }
                goods.setGoodsGroups(goodsGroups);
            }

            Query query = em.createQuery("SELECT goodsState FROM " +
                    "GoodsState goodsState WHERE goodsCode = :goodsCode");
            query.setParameter("goodsCode", product.getCode());

            List<GoodsState> goodsStateList = (List<GoodsState>) query.getResultList();

            // A state is kept only when some requested ProductState matches it on both department
            // number and barcode. Otherwise it gets status 2, and its scale bindings are released
            // and stamped with a new datein.
            for (GoodsState gooodsState : goodsStateList) {
                boolean found = false;
                if (product.getProductStates() != null) {
                    for (ProductState productState : product.getProductStates()) {
                        if (gooodsState.getDepart() != null &&
                                gooodsState.getDepart().getDepartNumber().compareTo(Short.valueOf(
                                    new Integer(productState.getDepartmentNumber()).shortValue())) == 0 &&
                                productState.getBarCode().compareTo(gooodsState.getBarCode()) == 0) {
                            found = true;
                        }
                    }
                }
                if (found == false) {
                    if (gooodsState.getGoodsInScales() != null) {
                        for (GoodsInScale gis : gooodsState.getGoodsInScales()) {
                            gis.setGoodsState(null);
                            gis.setDatein(new Timestamp(new Date().getTime()));
                        }
                    }

                    gooodsState.setStatus(new Integer(2).shortValue());
                }
            }

            Logger.externalLogger.debug("Updating states");

            if (product.getProductStates() != null){
                for (ProductState productState : product.getProductStates()) {
                    updateProductInDepartState(product.getCode(), productState);
                }
            }
        } catch (Exception ex) {
            Logger.externalLogger.error("Error while modifying product, exception: ", ex);
            throw ex;
        }
        return returnResult;
    }

    /**
     * The group's name, goods and devices are replaced with the requested ones. Devices in the old
     * set and in the new set both get updateDevice.
     */
    @Override
    @WebMethod
    @Transactional(rollbackFor = Exception.class)
    public int modifyProductsGroup(ProductsGroup productsGroup) throws Exception {
        int returnResult = 0;
        Logger.externalLogger.debug("Modify products group:" + productsGroup);

        try {
            List<Device> devicesToUpdate = new ArrayList<Device>();
            GoodsGroup goodsGroup = em.find(GoodsGroup.class, productsGroup.getNumber());
            if (goodsGroup == null) {
                throw new Exception("Группа товаров " + productsGroup.getNumber() +
                        "не найдена");
            }

            goodsGroup.setGroupName(productsGroup.getName());

            Set<Goods> goodses = new HashSet<Goods>();
            for (String code : productsGroup.getProductsCodes()) {
                Goods goods = em.find(Goods.class, code);
                if (goods == null) {
                    throw new Exception("Товар с кодом " + code + " не найден");
                }
                goodses.add(goods);
            }

            for (Device device : goodsGroup.getDevices()) {
                if (!devicesToUpdate.contains(device)) {
                    devicesToUpdate.add(device);
                }
            }

            goodsGroup.setGoodses(goodses);
            Set<Device> devices = new HashSet<Device>();
            for (Integer i : productsGroup.getScalesNumbers()) {
                // An unknown scale number is not checked here, so a null can go into the device
                // set and later reach updateDevice.
                devices.add(em.find(Device.class, i.shortValue()));
            }

            goodsGroup.setDevices(devices);

            for (Device device : goodsGroup.getDevices()) {
                if (!devicesToUpdate.contains(device)) {
                    devicesToUpdate.add(device);
                }
            }
            
            for (Device device : devicesToUpdate) {
                updateDevice(device);
            }
        } catch (Exception ex) {
            Logger.externalLogger.error("Error while modifying products group, exception: ", ex);
            throw ex;
        }
        return returnResult;
    }

    /**
     * The device's connection settings, type, flags, departments and groups are overwritten. At
     * least one department number is required.
     */
    @Override
    @WebMethod
    @Transactional(rollbackFor = Exception.class)
    public int modifyScales(Scales scales) throws Exception {
        int returnResult = 0;
        String logMessage = "Modify scales:" + scales;
        Logger.externalLogger.debug(logMessage);

        try {
            Device device = em.find(Device.class, (new Integer(scales.getScalesNumber())).shortValue());
            if (device == null) {
                throw new Exception("Весы " + scales.getScalesNumber() +
                        " не найдены");
            }

            device.setAddress(scales.getAddress());
            device.setPort(scales.getPort());

            DeviceType deviceType = em.find(DeviceType.class, scales.getScalesModel());
            if (deviceType == null) {
                throw new Exception("Тип весов не найден");
            }
            device.setDeviceType(deviceType);
            device.setDeviceName(scales.getScalesName());
            // Changing the number of a managed entity changes its identity key, and the JPA
            // provider may reject that change.
            device.setDeviceNumber((new Integer(scales.getScalesNumber())).shortValue());
            device.setStatus((new Integer(scales.getStatus())).shortValue());
            if(scales.isNotLoad()) {
                device.setDoNotLoad(new Integer(1).shortValue());
            } else {
                device.setDoNotLoad(new Integer(0).shortValue());
            }

            Set<Depart> departs = new HashSet<Depart>();
            Set<GoodsGroup> goodsGroups = new HashSet<GoodsGroup>();
            if (scales.getDepartmentNumbersList() == null){
                throw new Exception("Весы должны быть привязаны хотя бы к одному отделу");
            } else {
                for (Integer i : scales.getDepartmentNumbersList()) {
                    // Unknown department numbers are not checked, so null can end up in the set,
                    // and the next line then throws NullPointerException.
                    departs.add(em.find(Depart.class,
                            (new Integer(i.intValue())).shortValue()));
                    ((Depart) em.find(Depart.class,
                            (new Integer(i.intValue())).shortValue())).getDevices().add(device);
               }
                device.setDeparts(departs);
            }
            if (scales.getProductsGroupsList() != null) {
                for (Integer i : scales.getProductsGroupsList()) {
                    goodsGroups.add(em.find(GoodsGroup.class, i));
                    ((GoodsGroup) em.find(GoodsGroup.class,
                            (new Integer(i.intValue()))))
                            .getDevices().add(device);
                }
                device.setGoodsGroups(goodsGroups);
            } else {
                device.setGoodsGroups(null);
            }

            // The change goes to ScalesComponent first, and updateDevice runs after it.
            ScalesComponent.modifyDevice(device);
            updateDevice(device);
        } catch (Exception ex) {
            Logger.externalLogger.error("Error while modifying scales, exception: ", ex);
            throw ex;
        }

        return returnResult;
    }

    /**
     * Department 1 is the default department and can never be removed. For every other department,
     * its devices are detached and refreshed, its goods states are orphaned with status 2, and
     * their scale bindings are released before the row is deleted.
     */
    @WebMethod
    @Override
    @Transactional(rollbackFor = Exception.class)
    public int removeDepartment(Department department) throws Exception, RemoteException {
        int returnResult = 0;

        int departmentNumber = department.getDepartmentNumber();

        Logger.externalLogger.debug("Removing department " + departmentNumber);
        if (departmentNumber == 1){
            throw new Exception("Не могу удалить первый отдел - отдел по умолчанию");
        }
        try {
            Depart depart = em.find(Depart.class, (new Integer(departmentNumber)).shortValue());
            if (depart == null){
                throw new Exception("Отдел " + departmentNumber + " не найден");
            }

            if (depart.getDevices() != null) {
                for (Device device : depart.getDevices()) {
                    device.getDeparts().remove(depart);
                    updateDevice(device);
                }
            }

            // The states have to be unlinked before em.remove, so that no state still refers to
            // the deleted department when the flush runs.
            for (GoodsState gs : depart.getGoodsStates()) {
                gs.setDepart(null);
                gs.setStatus(new Integer(2).shortValue());
                for (GoodsInScale gis : gs.getGoodsInScales()) {
                    gis.setDatein(new Timestamp(new Date().getTime()));
                    gis.setGoodsState(null);
                }
            }

            em.remove(depart);
            em.flush();
        } catch (Exception ex) {
            Logger.externalLogger.error("Error while removing department, exception: ", ex);
            throw ex;
        }

        return returnResult;
    }

}
