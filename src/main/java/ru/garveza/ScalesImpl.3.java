package ru.garveza;

import java.rmi.RemoteException;
import java.util.ArrayList;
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
import ru.garveza.JPAEntities.Goods;
import ru.garveza.JPAEntities.GoodsGroup;
import ru.garveza.JPAEntities.GoodsState;
import ru.garveza.JPAEntities.Messages;
import ru.garveza.remote.IScalesComponent;

/**
 * RPC binding: each web method's parameters and result travel as separate SOAP parts named after
 * the operation.
 */
@SOAPBinding(style = SOAPBinding.Style.RPC)
public class ScalesImpl implements IScalesComponent {
    @PersistenceContext
    private EntityManager em;    
    
    @Override
    @WebMethod
    @Transactional(rollbackFor = Exception.class)
    public List<GroupToScalesLink> getGroupToScalesLinkList()
        throws
        java.rmi.RemoteException,
        Exception {
        List<GroupToScalesLink> links = new ArrayList<>();
        try {
            Query query = em.createQuery("SELECT device FROM Device device");
            if (query.getResultList() == null) {
                throw new Exception("Весы отсутствуют");
            }
            query = em.createQuery("SELECT goodsGroup FROM GoodsGroup goodsGroup");
            List<GoodsGroup> goodsGroups = query.getResultList();
            if (goodsGroups == null) {
                throw new Exception("Группы отсутствуют");
            }
            // Each pairing of a group with one of its devices produces one link. A group with no
            // devices produces none, and a device shared by several groups appears once per group.
            for (GoodsGroup goodsGroup : goodsGroups) {
                if (goodsGroup.getDevices() != null) {
                    for (Device device : goodsGroup.getDevices()) {                    
                        GroupToScalesLink link = new GroupToScalesLink(
                                goodsGroup.getGroupNumber(),            
                                    device.getDeviceNumber().shortValue());
                        links.add(link);
                    }  
                }              
            }
        } catch (Exception ex) {
            // Failures are logged here and then rethrown unchanged, so the transaction rolls back
            // and the caller still sees the original exception.
            Logger.externalLogger.error("Error while getting groups to scales link "
                    + "list, Exception: ", ex);
            throw ex;
        }
        return links;
    }
    
    @Override
    @WebMethod
    @Transactional(rollbackFor = Exception.class)
    public Message getMessage(int messageNumber) throws Exception {
        // The message key is looked up as a short. A messageNumber above 32767 wraps: for example,
        // 70000 becomes 70000 - 65536 = 4464 and finds that row instead.
        Messages mess = em.find(Messages.class, new Integer(messageNumber).shortValue());
        if (mess == null) {
            throw new Exception("Сообщение не найдено");
        }
        Message message = new Message();
        message.setMessageNumber(mess.getMessageNumber());
        message.setMessageText1(mess.getText1());
        message.setMessageText2(mess.getText2());
        message.setMessageText3(mess.getText3());
        message.setMessageText4(mess.getText4());
        return message;
    }
    
    @Override
    @WebMethod
    @Transactional(rollbackFor = Exception.class)
    public List<Message> getMessageList() throws Exception {
        // Every message row is copied, and an empty table gives an empty list. Unlike getMessage,
        // this method never throws for missing data.
        Query query = em.createQuery("SELECT messages FROM Messages messages");
        List<Message> messageList = new ArrayList<>();
        List<Messages> messages = query.getResultList();
        for (Messages message : messages) {
            Message newMessage = new Message();
            newMessage.setMessageNumber(message.getMessageNumber());
            newMessage.setMessageText1(message.getText1());
            newMessage.setMessageText2(message.getText2());
            newMessage.setMessageText3(message.getText3());
            newMessage.setMessageText4(message.getText4());
            messageList.add(newMessage);
        }
        return messageList;
    }
    
    @Override
    @WebMethod
    @Transactional(rollbackFor = Exception.class)
    public Product getProduct(String productCode) 
            throws java.rmi.RemoteException,
                   Exception {
        Product product = null;
        Goods goods = null;
        try {            
            goods = em.find(Goods.class, productCode);
            if(goods == null) {
                throw new Exception("Товар " + productCode + " не найден");
            }            
            product = new Product();
            product.setCode(goods.getCode());
            product.setName(goods.getGoodsName());
            // The base price is narrowed to short, so values beyond ±32767 wrap. For example,
            // 40000 arrives as 40000 - 65536 = -25536.
            product.setPriceBase(goods.getPriceBase().shortValue());
            // The goods type maps to a weight type: 0 is WEIGHT and any other value is NON_WEIGHT.
            // The listing method below handles this differently: it sends unknown types to WEIGHT.
            if (goods.getType().shortValue() == 0) {
                product.setWeightType(WeightType.WEIGHT);
            }
            else {
                product.setWeightType(WeightType.NON_WEIGHT);
            }
            List<Integer> groupNumbers = new ArrayList<>();
            if (goods.getGoodsGroups() != null) {
                for (GoodsGroup goodsGroup : goods.getGoodsGroups()) {
                    groupNumbers.add(goodsGroup.getGroupNumber());
                }
            }
            product.setGroupNumbers(groupNumbers);
            Message message = new Message();
            // Goods with no message still get a Message object whose number is null, so callers
            // always receive a non-null message holder.
            if(goods.getMessages() == null) {
                message.setMessageNumber(null);
            } else {
                message.setMessageNumber(goods.getMessages().getMessageNumber());
                message.setMessageText1(goods.getMessages().getText1());
                message.setMessageText2(goods.getMessages().getText2());
                message.setMessageText3(goods.getMessages().getText3());
                message.setMessageText4(goods.getMessages().getText4());
            }            
            product.setMessage(message);
            List<ProductState> productStates = new ArrayList<>();
            // A goods item with no state collection is reported as an error rather than returned
            // with an empty state list.
            if (goods.getGoodsStates() == null) {
                throw new Exception("Товар " + goods.getCode() + " не имеет параметров в отделах");
            }
            if (goods.getGoodsStates() != null) {
                for (GoodsState goodsState : goods.getGoodsStates()) {
                    // Only goods states with status 1 are turned into product states. States with
                    // any other status are left out of the returned product.
                    if (goodsState.getStatus().shortValue() == 1) {
                        ProductState productState = new ProductState();
                        productState.setAddPrice1(goodsState.getAddPrice1());
                        productState.setAddPrice2(goodsState.getAddPrice2());
                        productState.setAddPrice3(goodsState.getAddPrice3());
                        productState.setPrice(goodsState.getPrice());
                        productState.setBarCode(goodsState.getBarCode());
                        // A state with no department is reported as department 0 with an empty
                        // name rather than null.
                        if(goodsState.getDepart() != null) {
                            productState.setDepartmentNumber(goodsState.getDepart().getDepartNumber().shortValue());
                            productState.setDepartmentName(goodsState.getDepart().getDepartName());
                        } else {
                            productState.setDepartmentNumber(0);
                            productState.setDepartmentName("");
                        }
                        productState.setPlu(goodsState.getPlu());
                        
                        switch (goodsState.getStatus()) {
                        case 1: {
                            productState.setStatus(Status.ACTUAL);
                            break;
                        }
                        case 2: {
                            productState.setStatus(Status.NOTACTUAL);
                            break;
                        }
                        default: {
                            productState.setStatus(Status.ERROR);
                            break;
                        }                    
                        }
                        // A state with no device is reported as scales 0 with an empty name.
                        if(goodsState.getDevice() != null) {
                            productState.setScalesNumber(goodsState.getDevice().getDeviceNumber().shortValue());
                            productState.setScalesName(goodsState.getDevice().getDeviceName());
                        } else {
                            productState.setScalesNumber(0);
                            productState.setScalesName("");
                        }
                        // Validity is narrowed to short and sent as the expiration value.
                        productState.setExpiration(goodsState.getValidity().shortValue());                        
                        productStates.add(productState);
                    }
                }   
            }                    
            product.setProductStates(productStates);
            // The whole product is logged at debug level after it has been fully built, including
            // its states.
            Logger.externalLogger.debug("Product:\n" + product);
        } catch (Exception ex) {
            // The exception is logged and rethrown. Because rollbackFor covers Exception, the
            // checked "not found" exceptions also roll back the transaction.
            Logger.externalLogger.error("Error while gettings product, "
                    + "exception: ", ex);
            throw ex;
        }       
        return product;
    }
    
    @Override
    @WebMethod
    @Transactional(rollbackFor = Exception.class)
    public List<ProductsGroup> getProductGroupListByDepartmentList
            (List<Department> departmentList) throws Exception {
        List<ProductsGroup> productsGroupList = new ArrayList<>();
        Logger.externalLogger.debug("Getting products groups list from "
                + "departments list, departments: " + departmentList);
        try {
            for(Department department : departmentList) {
                // The department number is narrowed to short to match the Depart key type. If no
                // department has that number, find returns null and the loop below fails with an
                // exception, which is logged and rethrown.
                Depart depart =  em.find(Depart.class, new Integer(department.getDepartmentNumber()).shortValue());
                for (GoodsState gs : depart.getGoodsStates()) {
                    // A product in several groups contributes each of its groups. The same group
                    // can also be reached through several goods states.
                    for (GoodsGroup gg : gs.getGoods().getGoodsGroups()) {
                        if(!productsGroupList.contains(gg)){
                            productsGroupList.add(getProductsGroup(gg));
                        }
                    }
                }
            }
        } catch (Exception ex) {
            Logger.externalLogger.error("Exception: ", ex);
            throw ex;
        }
        return productsGroupList;
    }
    
    /**
     * This builds one ProductsGroup per goods group, holding the codes of all its goods and the
     * numbers of all its devices. The group's goods and device collections must be non-null, since
     * they are iterated without checks.
     */
    @Transactional(rollbackFor = Exception.class)
    private List<ProductsGroup> getProductGroupsFromGoodsGroups
                                    (Set<GoodsGroup> goodsGroups) throws Exception {
        List<ProductsGroup> productsGroupList = new ArrayList<>();
        for (GoodsGroup goodsGroup : goodsGroups) {
            ProductsGroup productsGroup = new ProductsGroup();
            productsGroup.setName(goodsGroup.getGroupName());
            productsGroup.setNumber(goodsGroup.getGroupNumber());           
            List<String> productsCodes = new ArrayList<>();
            for (Goods g : goodsGroup.getGoodses()) {
                productsCodes.add(g.getCode());
            }
            productsGroup.setProductsCodes(productsCodes);
            List<Integer> scalesNumbers = new ArrayList<>();
            for(Device d : goodsGroup.getDevices()){
                // Device numbers are widened to int here, whereas the link and state mappings
                // elsewhere narrow them to short.
                scalesNumbers.add(d.getDeviceNumber().intValue());
            }
            productsGroup.setScalesNumbers(scalesNumbers);
        productsGroupList.add(productsGroup);
        }
        return productsGroupList;
    }
    
    @Override
    @WebMethod   
    @Transactional(rollbackFor = Exception.class)
    public List<ProductInDepart> getProductInDepartList() throws Exception {
        List<ProductInDepart> productInDepartList = new ArrayList<>();
        try { 
            Logger.externalLogger.debug("Getting ProductInDepartList");
            Query query = em.createQuery("SELECT g FROM Goods g");
            List<Goods> goodses = (ArrayList<Goods>)query.getResultList();
            if (goodses != null) {
                for (Goods goods : goodses) {
                    for (GoodsState goodsState : goods.getGoodsStates()) {
                        // As in getProduct, only states with status 1 produce an entry, so a goods
                        // item appears once for each of its active department states.
                        if (goodsState.getStatus().shortValue() == 1) {
                            ProductInDepart productInDepart = new ProductInDepart();                    
                            productInDepart.setProductCode(goods.getCode());
                            // Type 0 maps to WEIGHT and type 1 to NON_WEIGHT. Unrecognised types
                            // also become WEIGHT, unlike getProduct, which treats every non-zero
                            // type as NON_WEIGHT.
                            switch(goods.getType()){
                                case 0: {
                                    productInDepart.setWeightType(WeightType.WEIGHT);
                                    break;
                                }
                                case 1: {
                                    productInDepart.setWeightType(WeightType.NON_WEIGHT);
                                    break;
                                    }
                                default: {
                                    productInDepart.setWeightType(WeightType.WEIGHT);
                                    break;
                                }
                        }
                        productInDepart.setProductName(goods.getGoodsName());
                        productInDepart.setPriceBase(goods.getPriceBase().shortValue());
                        if(goods.getMessages() != null) {
                            productInDepart.setMessageNumber(goods.getMessages().getMessageNumber());
                        } else {
                            productInDepart.setMessageNumber(null);
                        }                  
                        productInDepart.setBarcode(goodsState.getBarCode());
                        productInDepart.setDatein(goodsState.getDatein());
                        productInDepart.setPrice(goodsState.getPrice());
                        productInDepart.setAddPrice1(goodsState.getAddPrice1());
                        productInDepart.setAddPrice2(goodsState.getAddPrice2());
                        productInDepart.setAddPrice3(goodsState.getAddPrice3());
                        productInDepart.setExpiresIn(goodsState.getValidity().shortValue());

                        switch(goodsState.getStatus()){
                            case 1:{
                                productInDepart.setStatus(Status.ACTUAL);
                                break;
                            }
                            case 2:{
                                productInDepart.setStatus(Status.NOTACTUAL);
                                break;
                            }
                            default:{
                                productInDepart.setStatus(Status.ERROR);
                                break;
                            }
                        }       
                        // Missing department or device is reported as 0, and the department name
                        // as an empty string, matching getProduct.
                        if (goodsState.getDepart() != null) {
                            productInDepart.setDepartmentNumber(goodsState.getDepart().getDepartNumber().shortValue());
                            productInDepart.setDepartmentName(goodsState.getDepart().getDepartName());  
                        } else {
                            productInDepart.setDepartmentNumber(0);
                            productInDepart.setDepartmentName(""); 
                        }   
                        if(goodsState.getDevice() != null) {
                            productInDepart.setScalesNumber(goodsState.getDevice().getDeviceNumber().shortValue());
                        } else {
                            productInDepart.setScalesNumber(0);
                        }
                        productInDepartList.add(productInDepart);
                        }                    
                    }
                }
            }
            Logger.externalLogger.debug("Products In Departs:\n" + productInDepartList.toString());            
        } catch (Exception ex) {
            Logger.externalLogger.error("Error while getting product in depart"
                    + " list, exception: ", ex);
            throw ex;
        }
        return productInDepartList;
    }
}
