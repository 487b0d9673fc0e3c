/*
 * Serves the scales management operations over SOAP (RPC style) on top of one JPA persistence
 * context, keeping scales devices, departments, goods groups, goods, their priced goods states,
 * label messages and the per-device PLU bindings (GoodsInScale) in step. Write operations change
 * the entities and then call updateDevice or loadProduct, which work out the actual (status 1)
 * goods states each device must carry and create, reassign or clear bindings through
 * loadProductToDevice. The device-facing calls (device_getScalesJobs, fillPlu and the
 * goodsInScales_set* methods) read those bindings and record what a device has cleared or loaded
 * by writing currentStateId. Status 2 marks states that were replaced or withdrawn, which
 * clearGoodsStates later deletes. The Settings row with id 1 and the Prefix rows decide how PLUs
 * and barcodes are generated and what load date a new binding gets, and a change of import
 * settings restarts the file import thread once its transaction commits.
 */
package ru.garveza;

import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jws.WebMethod;
import javax.jws.soap.SOAPBinding;
import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.PersistenceException;
import javax.persistence.Query;
import org.hibernate.NonUniqueObjectException;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;

import ru.garveza.Devices.PLU;
import ru.garveza.JPAEntities.Depart;
import ru.garveza.JPAEntities.Device;
import ru.garveza.JPAEntities.DeviceType;
import ru.garveza.JPAEntities.Goods;
import ru.garveza.JPAEntities.GoodsGroup;
import ru.garveza.JPAEntities.GoodsInScale;
import ru.garveza.JPAEntities.GoodsInScaleId;
import ru.garveza.JPAEntities.GoodsState;
import ru.garveza.JPAEntities.Messages;
import ru.garveza.JPAEntities.Prefix;
import ru.garveza.JPAEntities.Settings;
import ru.garveza.fileImport.StarterFileImport;
import ru.garveza.fileImport.configuration.ImportEntity;
import ru.garveza.fileImport.configuration.MnemonicEntity;
import ru.garveza.fileImport.configuration.MnemonicEntityId;
import ru.garveza.remote.IScalesComponent;

@SOAPBinding(style=SOAPBinding.Style.RPC)
public class ScalesImpl implements IScalesComponent
{
	private static final long serialVersionUID = -500738790000303646L;

    /**
     * Every method works through this one context. An entity returned by em.find or by a query is
     * managed for the rest of the transaction, so changing it through its setters is enough to
     * have the change written at flush or commit. The explicit merge calls on such entities return
     * the same instance.
     */
    @PersistenceContext
    private EntityManager em;
	
    /** {@inheritDoc} */
    @Override
    @WebMethod
    @Transactional(rollbackFor = Exception.class)
	public void clearGoodsInScale()
	{
		// Deletes the bindings that hold nothing on the device (currentStateId 0) and have no
		// target state, or a target with state id 0. Rows left this way by
		// goodsInScales_setCleared after an unload are what this removes.
		Query query;
		query = em.createQuery("SELECT goodsInScale FROM GoodsInScale goodsInScale " +
				" WHERE goodsInScale.currentStateId = 0");

		@SuppressWarnings("unchecked")
		List<GoodsInScale> goodsInScaleList = query.getResultList();

		for (GoodsInScale goodsInScale:goodsInScaleList)
		{
			// refresh reloads the row from the database and overwrites any unflushed change in
			// this context, so the check below sees the stored goods state.
			em.refresh(goodsInScale);
			// A binding with a target state other than 0 is kept even though nothing is loaded,
			// because it still waits to be written to the device.
			if (goodsInScale.getGoodsState()==null || goodsInScale.getGoodsState().getStateId()==0)
				try { em.remove(goodsInScale); }
				catch (Exception ex)
				{
					// A failed removal is only logged. The loop goes on with the next binding, and
					// the transaction is not marked for rollback by this catch.
					Logger.errorLogger.error("Ошибка при удалении задания на PLU " + goodsInScale.getId().getPlu() + " из весов " + goodsInScale.getId().getDeviceNumber(),ex);
				}

		}
	}
	/**
	 * Возвращает список заданий для весов
	 * @param number номер устройства
	 * @throws Exception весы не найдены
	 */
	@Override
	@WebMethod
    @Transactional(rollbackFor = Exception.class)
	public List<ScalesJob> device_getScalesJobs(int number) throws Exception
	{
		// Builds one job per binding of the device, and returns an empty list when the device has
		// no bindings collection.
		List<ScalesJob> scalesJobsList = new ArrayList<ScalesJob>();
		// Device keys are Short, so the int is narrowed. A number outside the short range wraps,
		// for example 40000 becomes -25536 and is looked up under that key.
		Device device = em.find(Device.class, (short) number);
		if (device==null)
			throw new Exception("Весы " + number + " не найдены");
		// The refresh makes getGoodsInScales reflect rows changed by other transactions since the
		// device entered this context.
		em.refresh(device);
		if (device.getGoodsInScales()!=null)
		{
			for (GoodsInScale gis:device.getGoodsInScales())
			{
				ScalesJob scalesJob = new ScalesJob();
				// currentStateId is the state the device has confirmed as loaded (0 after
				// clearing), while goodsStateId is the state the binding should carry. A null
				// goodsStateId means the PLU is to be emptied on the device.
				scalesJob.setCurrentStateId(gis.getCurrentStateId());
				scalesJob.setDeviceNumber(number);
				scalesJob.setPlu(gis.getId().getPlu());
				if (gis.getGoodsState()!=null)
				{
					scalesJob.setGoodsStateId(gis.getGoodsState().getStateId());
				}
				else
					scalesJob.setGoodsStateId(null);
				scalesJobsList.add(scalesJob);
			}
			// Both branches return the same list, which stays empty when there are no bindings.
			return scalesJobsList;
		}
		else
			return scalesJobsList;
	}
	
	
	/**
	 * Поиск товара по номеру PLU
	 * @param pluNumber номер PLU
	 * @return товар
	 */
	@Override
	@WebMethod
    @Transactional(rollbackFor = Exception.class)
	public PLU fillPlu(Short deviceNumber, Integer pluNumber) throws Exception
	{
			// The binding key is the device number together with the PLU. An unknown pair fails
			// the whole call with an exception.
			GoodsInScale goodsInScale = em.find(GoodsInScale.class, new GoodsInScaleId(deviceNumber, pluNumber));
			if (goodsInScale==null)
				throw new Exception("Ошибка при создании PLU " + pluNumber);
			// Every PLU field comes from the binding's target goods state and its goods, so the
			// binding must have a goods state with a validity and goods. Bindings whose target was
			// cleared can't be turned into a PLU here.
			PLU plu = new PLU();
			plu.addPrice1 = goodsInScale.getGoodsState().getAddPrice1();
			plu.addPrice2 = goodsInScale.getGoodsState().getAddPrice2();
			plu.addPrice3 = goodsInScale.getGoodsState().getAddPrice3();
			plu.barcode = goodsInScale.getGoodsState().getBarCode();
			plu.expired = goodsInScale.getGoodsState().getValidity().shortValue();
			plu.number = goodsInScale.getId().getPlu();
			plu.price = goodsInScale.getGoodsState().getPrice();
			plu.productCode = goodsInScale.getGoodsState().getGoods().getCode();
			plu.productName = goodsInScale.getGoodsState().getGoods().getGoodsName();
			// The department sent to the scales is fixed at 1, whatever department the goods state
			// belongs to.
			plu.department = 1;
			// Goods type 0 maps to WEIGHT and every other value maps to NON_WEIGHT, matching how
			// addProduct stores 0 and 1.
			if (goodsInScale.getGoodsState().getGoods().getType() == 0)
				plu.type = PLU.WeightType.WEIGHT;
			else
				plu.type = PLU.WeightType.NON_WEIGHT;

			// With no message the PLU gets message number 0 and its four text lines keep the
			// defaults PLU gives them.
			if (goodsInScale.getGoodsState().getGoods().getMessages()!=null)
			{
				plu.messageNumber = goodsInScale.getGoodsState().getGoods().getMessages().getMessageNumber();
				plu.firstLine = goodsInScale.getGoodsState().getGoods().getMessages().getText1();
				plu.secondLine = goodsInScale.getGoodsState().getGoods().getMessages().getText2();
				plu.thirdLine = goodsInScale.getGoodsState().getGoods().getMessages().getText3();
				plu.fourthLine = goodsInScale.getGoodsState().getGoods().getMessages().getText4();
			}
			else
				plu.messageNumber = 0;
			return plu;
	}

	/**
	 * Установка состояния устройства
	 * @param number номер устройства
	 * @param status новое состояние устройства 
	 */
	@Override
	@WebMethod
    @Transactional(rollbackFor = Exception.class)
	public void setDeviceStatus(int number, int status)
	{
		// An unknown device number is ignored without an error. The status is narrowed to short
		// before it is stored.
		Device device = em.find(Device.class, (short) number);
		if (device != null)
		{
			device.setStatus((short) status);
			// The device is already managed, so the new status is written at commit whether or not
			// merge is called.
			em.merge(device);
		}
	}
	
	
	/**
	 * Установка признака того, что задание на PLU  для весов на запись очищено 
	 * @param deviceNumber номер устройства по его расположению
	 * @param plu номер PLU
	 */
	@Override
	@WebMethod
    @Transactional(rollbackFor = Exception.class)
	public void goodsInScales_setCleared(Short deviceNumber, Integer plu) throws Exception
	{
		// Marks the PLU as emptied on the device: currentStateId becomes 0 and datein records
		// when. Such rows are deleted by clearGoodsInScale once they also have no target state.
		GoodsInScale goodsInScale = em.find(GoodsInScale.class, new GoodsInScaleId(deviceNumber, plu));
		if (goodsInScale==null)
			throw new Exception("Ошибка при установке статуса");
		// 0 is the value that clearGoodsInScale and getProductInScalesList read as nothing loaded.
		goodsInScale.setCurrentStateId(0L);
		goodsInScale.setDatein(new java.sql.Timestamp((new Date()).getTime()));
		em.merge(goodsInScale);
	}

	/**
	 * Удаление признака того, что задание на PLU  для весов на запись очищено 
	 * @param deviceNumber номер устройства по его расположению
	 * @param plu номер PLU
	 */
	@Override
	@WebMethod
    @Transactional(rollbackFor = Exception.class)
	public void goodsInScales_removeCleared(Short deviceNumber, Integer plu) throws Exception
	{
		// The row is detached from the device's in-memory set before removal, so later reads of
		// that set in this context no longer return it.
		GoodsInScale gis = em.find(GoodsInScale.class, new GoodsInScaleId(deviceNumber,plu));
		// A missing binding fails the call instead of being skipped.
		if (gis==null)
			throw new Exception("Ошибка при установке статуса");
		// Both the device's collection and the row itself are updated, so the association stays
		// consistent in memory and in the database.
		if (gis.getDevice()!=null)
		{
			if (gis.getDevice().getGoodsInScales()!=null)
				gis.getDevice().getGoodsInScales().remove(gis);
		}
		em.remove(gis);
		// The flush sends the delete now, so a database error surfaces inside this call instead of
		// at commit.
		em.flush();
	}
	
	/**
	 * Установка состояния загрузки PLU в весы(например, во время загрузки или после получения)
	 * @param plu номер PLU
	 * @param deviceNumber номер устройства по его расположению
	 * @param status состояние транзакции 
	 */
	@Override
	@WebMethod
    @Transactional(rollbackFor = Exception.class)
	public void goodsInScales_setStatus(Short deviceNumber, Integer plu, int status) throws Exception
	{
		// An unknown (device, PLU) pair fails the call.
		GoodsInScale goodsInScale = em.find(GoodsInScale.class, new GoodsInScaleId(deviceNumber,plu));
		if (goodsInScale==null)
			throw new Exception("Ошибка при установке статуса");

		// status holds the result of the last load attempt. getProductInScalesList reports a
		// positive value as ERROR for pending rows, and in the branch for rows with no current
		// state it reports only 1 that way.
		goodsInScale.setStatus((short) status);
		em.merge(goodsInScale);
	}
	
	/**
	 * Признак того, что задание на PLU  для весов загружено
	 * @param deviceNumber номер устройства по его расположению
	 * @param plu номер PLU
	 */
	@Override
	@WebMethod
    @Transactional(rollbackFor = Exception.class)
	public void goodsInScales_setLoaded(Short deviceNumber, Integer plu) throws Exception
	{
		// Records that the device now holds the binding's target state. After this, currentStateId
		// equals the target's state id, which getProductInScalesList reports as LOADED.
		GoodsInScale goodsInScale = em.find(GoodsInScale.class, new GoodsInScaleId(deviceNumber,plu));
		if (goodsInScale==null)
			throw new Exception("Ошибка при установке статуса");
		// This needs a target state. A binding whose target was cleared by an unload has none, so
		// the call can't mark it loaded.
		goodsInScale.setCurrentStateId(goodsInScale.getGoodsState().getStateId());
		goodsInScale.setDatein(new java.sql.Timestamp((new Date()).getTime()));
		em.merge(goodsInScale);
		
	}
	/**
	 * Очищает товары, не связанные с весами
	 */	
	@Override
	@WebMethod
    @Transactional(rollbackFor = Exception.class)
	public void clearGoods()
	{
		// Deletes goods that have no goods states left. Goods with states, including states at
		// status 2, are kept.
		Query query;
		query = em.createQuery("SELECT goods FROM Goods goods");
		@SuppressWarnings("unchecked")
		List<Goods> goodsList = query.getResultList();
		for (Goods goods:goodsList)
		{
			// The refresh reloads the goods and its states collection, so states already deleted
			// in the database (for example by clearGoodsStates) are not counted.
			em.refresh(goods);
			if (goods.getGoodsStates()==null || goods.getGoodsStates().isEmpty())
			{
				// A failing removal is logged and the loop continues with the next goods.
				try { em.remove(goods); }
				catch (Exception ex)
				{
					Logger.errorLogger.error("Ошибка при удалении товара " + goods.getCode(),ex);
				}
			}
			
		}
	}

	/**
	 * Очищает состояния товаров, не связанные с весами
	 */	
	@Override
	@WebMethod
    @Transactional(rollbackFor = Exception.class)
	public void clearGoodsStates()
	{
		// Deletes the states at status 2 that no binding still has as its current (loaded) state.
		// A state at status 2 that a device still holds is kept until that binding moves on.
		Logger.mainLogger.debug("Clearing goods states");
		Query query;
		query = em.createQuery("SELECT goodsState FROM GoodsState goodsState");
		@SuppressWarnings("unchecked")
		List<GoodsState> goodsStateList = query.getResultList();
		for (GoodsState goodsState:goodsStateList)
		{
			if (goodsState.getStatus()==2)//неактуальное состояние
			{
				try 
				{
					// One query per withdrawn state counts the bindings whose currentStateId is
					// this state. The state id is a number placed directly into the query text.
					query = em.createQuery("SELECT goodsInScale FROM GoodsInScale goodsInScale " +
							"WHERE goodsInScale.currentStateId = " + goodsState.getStateId());
					@SuppressWarnings("unchecked")
					List<GoodsInScale> goodsInScaleList = query.getResultList();
					// Only an empty result allows removal. A failure in the query or the removal
					// is logged and skipped.
					if (goodsInScaleList.isEmpty())
						em.remove(goodsState); 
				}
				catch (Exception ex)
				{
					Logger.errorLogger.error("Ошибка при удалении состояния товара " + goodsState.getStateId(),ex);
				}
			}
		}
	}
	
	
	
	/**
	 * Добавление нового отдела
	 * @param department добавляемый отдел
	 * @return 0 - в случае успешного выполнения
	 */	
	@Override
	@WebMethod
    @Transactional(rollbackFor = Exception.class)
	public int addDepartment(Department department) throws RemoteException, Exception
	{

		// Creates a department, links it to the listed scales, then recomputes those scales.
		Logger.externalLogger.debug("Adding department " + department.toString());
		try
		{
			// Department keys are Short, so the number is narrowed. An existing number is
			// rejected.
			Depart depart = em.find(Depart.class, (short) department.getDepartmentNumber());
			if (depart != null)
			{
				throw new Exception("Отдел с номером " + department.getDepartmentNumber() + " уже существует");
			}			
			depart = new Depart();
			depart.setDepartName(department.getDepartmentName());
			depart.setDepartNumber((short) department.getDepartmentNumber());
			// Unknown scale numbers are skipped with a debug log instead of failing, unlike
			// modifyDepartment, which throws for them.
			Set<Device> devices = new HashSet<Device>();
			if (department.getScalesNumberList()!=null)
			{
				for (Integer i:department.getScalesNumberList())
				{
					Device device = em.find(Device.class, i.shortValue());
					if (device==null)
					{
						Logger.externalLogger.debug("No such scales");
						continue;
					}
					devices.add(device);
					if (device.getDeparts()==null)
						device.setDeparts(new HashSet<Depart>());
					// Both sides of the many-to-many link are filled, so each device sees the new
					// department before the flush.
					device.getDeparts().add(depart);
				}
			}
			depart.setDevices(devices);
			depart.setGoodsStates(new HashSet<GoodsState>());
			// The insert is flushed and the department reloaded, so its collections come from the
			// database before the devices are recomputed.
			em.persist(depart);
			em.flush();
			em.refresh(depart);
			if (depart.getDevices() != null)
			{
				for (Device dev:depart.getDevices())
				{
					// updateDevice recalculates each linked device. A new department has no goods
					// states, so it adds nothing to load, and bindings no longer wanted by the
					// device's other links are cleared.
					updateDevice(dev);
				}
			}
		}
		catch (Exception ex)
		{
			Logger.externalLogger.error("Exception: ", ex);
			throw ex;
		}
		// 0 is returned on success. Any failure is logged and rethrown, so the transaction rolls
		// back.
		return 0;
	}

	/**
	 * Добавление новой связи отдела с весами
	 * @param link связь для добавления
	 */	
	@Override
	@WebMethod
    @Transactional(rollbackFor = Exception.class)
	public int addDepartmentToScalesLink(DepartmentToScalesLink link) throws Exception
	{
		Logger.externalLogger.debug("Adding link from device " + link.getScalesNumber() + " to department " + link.getDepartmentNumber());
		// Both ends of the link are looked up first and checked one by one, department before
		// device.
		Device device = em.find(Device.class, (short) link.getScalesNumber());
		Depart depart = em.find(Depart.class, (short) link.getDepartmentNumber());
		if (depart == null)
		{
			throw new Exception("Отдел не найден");
		}
		if (device == null)
		{
			throw new Exception("Весы не найдены");
		}
		// Only a null goods states collection is rejected. A department whose collection is empty
		// passes this check.
		if (depart.getGoodsStates()==null)
		{
			throw new Exception("Отдел пуст");
		}
		// The device's departs collection is used directly, so the device must already have one.
		device.getDeparts().add(depart);
		depart.getDevices().add(device);
		// The flush writes the new link rows before the device is recomputed.
		em.flush();
		// In department mode the device now also loads this department's actual states. In group
		// mode the new link changes nothing that gets loaded.
		updateDevice(device);
		return 0;
	}

	/**
	 * Добавление новой связи группы с весами
	 * @param link связь для добавления
	 */	
	@Override
	@WebMethod
    @Transactional(rollbackFor = Exception.class)
	public int addGroupToScalesLink(GroupToScalesLink link) throws Exception
	{
		Logger.externalLogger.debug("Adding link from device " + link.getScalesNumber() + " to group " + link.getProductsGroupNumber());
		// The group key is the group number as given, with no narrowing, unlike devices and
		// departments.
		Device device = em.find(Device.class, (short) link.getScalesNumber());
		GoodsGroup goodsGroup = em.find(GoodsGroup.class, link.getProductsGroupNumber());
		if (goodsGroup == null)
		{
			throw new Exception("Группа не найдена");
		}
		if (device == null)
		{
			throw new Exception("Весы не найдены");
		}
		// A group whose goods collection is null is rejected, while an empty one passes.
		if (goodsGroup.getGoodses() ==null)
		{
			throw new Exception("Группа пуста");
		}
		// The link is set on both sides. The device's goodsGroups collection must already exist.
		device.getGoodsGroups().add(goodsGroup);
		goodsGroup.getDevices().add(device);
		// With a group linked, updateDevice switches this device to group mode, so its department
		// states stop being loaded and their bindings are cleared.
		updateDevice(device);
		return 0;
	}
	

    @SuppressWarnings("unchecked")
	private Integer generateMessageNumber()
    {
       	// Returns the lowest positive number no message uses. With messages 1, 2 and 4 the scan
       	// stops at 3.
       	Query query = em.createQuery("SELECT messages FROM Messages messages");
        List<Messages> messages = query.getResultList();
        // Each candidate rescans the whole list, so the cost grows with the number of messages
        // times the first free number.
        for (int i=1; i<Integer.MAX_VALUE; ++i)
        {
        	boolean ispresent = false;
        	for (Messages message:messages)
        	{
        		if (message.getMessageNumber()==i)
        			ispresent = true;
        	}
        	if (!ispresent)
            		return i;
        }
    	// null is reached only if every number up to Integer.MAX_VALUE - 1 is taken, and
    	// addMessage treats it as an error.
    	return null;
    }
    
	/**
	 * Добавляет новое сообщение (например, состав товара)
	 * @param message данные сообщения
	 */	
	@Override
	@WebMethod
    @Transactional(rollbackFor = Exception.class)
	public int addMessage(Message message) throws Exception
	{
		// The whole incoming message is logged before any check.
		String str =
		"Adding message,\n" +
		" Message.number=" + message.getMessageNumber() + "\n" +
		" Message.text1=" + message.getMessageText1() + "\n" +
		" Message.text2=" + message.getMessageText2() + "\n" +
		" Message.text3=" + message.getMessageText3() + "\n" +
		" Message.text4=" + message.getMessageText4();
		Logger.externalLogger.debug(str);
		try
		{
			// without a number there is nothing to look up, a new one is generated below
			Messages messages = message.getMessageNumber() == null ? null : em.find(Messages.class, message.getMessageNumber());
			// An existing number is rejected. A message sent without a number skips this check and
			// gets one generated.
			if (messages != null)
			{
				throw new Exception("Сообщение с номером " + message.getMessageNumber() + " уже существует");
			}			
			messages = new Messages();
            // The generated number is written back into the incoming message object as well.
            if (message.getMessageNumber()==null)
            	message.setMessageNumber(generateMessageNumber());
            if (message.getMessageNumber()==null)
            	throw new Exception("Ошибка при генерации номера сообщения");
            messages.setMessageNumber(message.getMessageNumber());
            messages.setText1(message.getMessageText1());
            messages.setText2(message.getMessageText2());
            messages.setText3(message.getMessageText3());
            messages.setText4(message.getMessageText4());
            // The new message is persisted and links to no goods. addProduct and modifyProduct
            // attach goods to messages.
            em.persist(messages);
		}
		catch (Exception ex)
		{
			Logger.externalLogger.error("EXCEPTION: ",ex);
			throw ex;
		}
		return 0;
	}
	
    
    @Transactional(rollbackFor = Exception.class)
    int addNewProductInDepartState(String code, ProductState productState) throws Exception
    {
		// Creates a new actual (status 1) goods state for the product code. It is bound to a
		// device when a scales number is given, otherwise to a department, and is then loaded onto
		// the devices concerned.
		GoodsState newActualState = new GoodsState();

		newActualState.setAddPrice1(productState.getAddPrice1());
		newActualState.setAddPrice2(productState.getAddPrice2());
		newActualState.setAddPrice3(productState.getAddPrice3());
		newActualState.setBarCode(productState.getBarCode());
		newActualState.setDatein(new java.sql.Timestamp((new Date()).getTime()));

		// A non-zero scales number takes precedence, and the department number is then ignored.
		if (productState.getScalesNumber()!=0)
		{
			Device device = em.find(Device.class, (short) productState.getScalesNumber());
			if (device==null)
				throw new Exception("Весы " + productState.getScalesNumber() + " не найдены");
			newActualState.setDevice(device);
			newActualState.setDepart(null);
		}
		else
		{
			newActualState.setDevice(null);
			// With neither a scales number nor a department number the state has nowhere to
			// belong, so the call fails.
			if (productState.getDepartmentNumber() == 0)
				throw new Exception("У товара " + code + " не указан ни номер весов, ни отдел");
			Depart depart = em.find(Depart.class, (short) productState.getDepartmentNumber());
			if (depart==null)
				throw new Exception("Отдел " + productState.getDepartmentNumber() + " не найден");
			newActualState.setDepart(depart);
		}
		// The goods must already exist. This method never creates goods.
		Goods goods = em.find(Goods.class, code);
		if (goods==null)
			throw new Exception("Товар " + code + " не найден");
		newActualState.setGoods(goods);

		Logger.externalLogger.debug("PLU=" + productState.getPlu());
		newActualState.setPlu(productState.getPlu());


		// A new state starts with no bindings. loadProductToDevice creates or reassigns them
		// below.
		newActualState.setGoodsInScales(null);
		newActualState.setPrice(productState.getPrice());
		newActualState.setStatus((short) 1);
		newActualState.setValidity((short) productState.getExpiration());
		// The state is persisted before it is added to the owner's collection, so the owner never
		// holds an unsaved state.
		em.persist(newActualState);
		if (newActualState.getDepart() != null)
		{
			if (newActualState.getDepart().getGoodsStates() == null)
			{
				newActualState.getDepart().setGoodsStates(new HashSet<GoodsState>());
			}
		    newActualState.getDepart().getGoodsStates().add(newActualState);
		}
		if (newActualState.getDevice() != null)
		{
			if (newActualState.getDevice().getGoodsStates() == null)
			{
				newActualState.getDevice().setGoodsStates(new HashSet<GoodsState>());
			}		
		    newActualState.getDevice().getGoodsStates().add(newActualState);
		}

		// The flush writes the state before the refreshes below reload the owners from the
		// database.
		em.flush();
		
		
		// Refreshing the department reloads its devices and states, so the loop below sees the
		// current links.
		if (newActualState.getDepart() != null)
			em.refresh(newActualState.getDepart());
		if (newActualState.getDevice() != null)
			em.refresh(newActualState.getDevice());

		// A department-bound state is loaded onto every device linked to the department, each call
		// skipping devices that already hold it.
		if (newActualState.getDepart()!=null)
			if (newActualState.getDepart().getDevices()!=null)
				for (Device device:newActualState.getDepart().getDevices())				
					loadProductToDevice(newActualState, device);//обновляем весы у которых единый отдел
		
		// A device-bound state is loaded only onto its own device.
		if (newActualState.getDevice()!=null)
			loadProductToDevice(newActualState, newActualState.getDevice());//обновляем весы, с которыми связано состояние
		return 0;
    }

    private String generateBarcode(Integer prefix, String code) throws Exception {
        // Left-pads the code with zeros to the prefix's barcode length minus 2, then puts the
        // prefix in front. With prefix 21, length 7 and code "42", the code becomes "00042" and
        // the result is "2100042". A code already longer than that is kept whole.
        String barcode = code;
        Prefix prefixSettings = em.find(Prefix.class, prefix);
        if (prefixSettings != null) {
            while (barcode.length() < prefixSettings.getBarcodeLength() - 2) {
                barcode = "0" + barcode;
            }
            // The prefix is an Integer, so its decimal digits are placed in front. A one-digit
            // prefix gives a barcode one character shorter than the configured length.
            barcode = prefix + barcode;
            return barcode;
        } else {
            // A prefix missing from the Prefix table is logged and fails the call, which rolls
            // back the surrounding import.
            Logger.externalLogger.error("Не могу сгенерировать штрихкод для префикса " + prefix + ", префикс не найден в таблице префиксов");
            throw new Exception("Не могу сгенерировать штрихкод для префикса " + prefix + ", префикс не найден в таблице префиксов");
        }
    }

    @Override
    @WebMethod
    @Transactional(rollbackFor = Exception.class)
    public int addProduct(Product product) throws RemoteException,
            Exception {

        // Creates new goods with their states and loads them onto the scales. Existing codes are
        // rejected.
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
            // Groups and states start empty here. The states are built below, and groups are set
            // only by modifyProduct or by the group side.
            goods.setGoodsGroups(null);
            goods.setGoodsName(product.getName());
            goods.setGoodsStates(null);
            goods.setPriceBase(product.getPriceBase());
            // WEIGHT stores type 0 and NON_WEIGHT stores type 1.
            switch (product.getWeightType()) {
                case WEIGHT:
                    goods.setType((short) 0);
                    break;
                case NON_WEIGHT:
                    goods.setType((short) 1);
                    break;
                default:
                    break;
            }

            // The product must carry a Message object, even with a null number. An existing
            // message is reused. An unknown number creates a message with the given texts, linked
            // to this goods.
            if (product.getMessage().getMessageNumber() != null) {
                Messages message = em.find(Messages.class, product.getMessage().getMessageNumber());
                if (message != null) {
                    goods.setMessages(message);
                } else {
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

            // The goods is persisted before its states, so each state refers to saved goods.
            em.persist(goods);

            // States are required. The check runs after the goods was persisted, but the thrown
            // exception rolls that back with the rest of the call.
            if (product.getProductStates() == null) {
                throw new Exception("Не могу создать продукт - не заданы параметры продукта в отделах");
            }
            Set<GoodsState> goodsStates = new HashSet<GoodsState>();
            for (ProductState productState : product.getProductStates()) {

                // A state without a barcode fails the whole product.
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
                goodsState.setStatus((short) 1);
                goodsState.setPlu(productState.getPlu());

                // As in addNewProductInDepartState, a non-zero scales number makes a device-bound
                // state, otherwise a department-bound one.
                if (productState.getScalesNumber() != 0) { // Если задана папка весов

                    Device device = em.find(Device.class, (short) productState.getScalesNumber());

                    if (device == null && productState.getScalesNumber() != 0) {
                        throw new Exception("Весы " + productState.getScalesNumber() + " не найдены");
                    }

                    goodsState.setDevice(device);

                    // Попутно прогружаем продукт на весы
                    if (device.getGoodsStates() == null) {
                        device.setGoodsStates(new HashSet<GoodsState>());
                    }
                    // Adding the state to the device's set lets the loading below find it through
                    // the device.
                    device.getGoodsStates().add(goodsState);
                } else {
                    // Department number 0 is looked up as a real key, so a state with no scales
                    // and no department fails here unless a department 0 exists.
                    Depart depart = em.find(Depart.class, (short) productState.getDepartmentNumber());

                    if (depart == null) {
                        throw new Exception("Отдел " + productState.getDepartmentNumber() + " не найден");
                    }

                    goodsState.setDepart(depart);

                    // Попутно прогружаем продукт на весы
                    if (depart.getGoodsStates() == null) {
                        depart.setGoodsStates(new HashSet<GoodsState>());
                    }
                    // The department's set gets the state, so updateDeviceWithDeparts sees it for
                    // every device of that department.
                    depart.getGoodsStates().add(goodsState);
                }

                goodsState.setValidity((short) productState.getExpiration());
                goodsState.setGoods(goods);
                em.persist(goodsState);
                goodsStates.add(goodsState);
            }
            // After the states are attached, loadProduct offers the goods to every device with
            // doNotLoad 0, and loadProductToDevice decides per device which state, if any, goes
            // there.
            goods.setGoodsStates(goodsStates);
            //------------------->> Загружаем продукты

            loadProduct(goods);

        } catch (Exception ex) {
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

        // Creates a goods group with its goods and scales and recomputes the scales.
        Logger.externalLogger.debug("Adding products group:\n" + productsGroup.toString());
        try {
            GoodsGroup goodsGroup;
            // Group keys are plain group numbers, and an existing number is rejected.
            goodsGroup = em.find(GoodsGroup.class, productsGroup.getNumber());

            if (goodsGroup != null) {
                throw new Exception("Группа с номером "
                        + productsGroup.getNumber() + " уже существует");
            }

            goodsGroup = new GoodsGroup();

            goodsGroup.setGroupNumber(productsGroup.getNumber());
            goodsGroup.setGroupName(productsGroup.getName());

            Query query;
            // A null code list leaves the group's goods collection null, while an empty list gives
            // an empty set. Later methods treat the two differently, for example
            // addGroupToScalesLink rejects null.
            if (productsGroup.getProductsCodes() != null) {
                if (!productsGroup.getProductsCodes().isEmpty()) {
                    // Коды продуктов передаются параметром запроса
                    String strQuery = "SELECT goods FROM Goods goods WHERE goods.code IN :codes";
                    query = em.createQuery(strQuery);
                    // The codes are bound as one collection parameter. Codes that match no goods
                    // are dropped without an error.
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
                    // The device numbers are written into the query text. The trailing ", " is cut
                    // off afterwards, so [3, 5] becomes "IN (3, 5)". Unknown numbers are dropped.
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

            // The group is persisted before the devices are recomputed, so the group mode loading
            // sees a saved group.
            em.persist(goodsGroup);

            // Each linked device now loads in group mode, because its groups collection is no
            // longer empty.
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

        // Registers a new scales device with its groups and departments, loads it, then hands it
        // to ScalesComponent.addDevice.
        Logger.externalLogger.debug("Adding Scales:\n" + scales.toString());

        try {
            // Device keys are Short, so the scales number is narrowed. An existing number is
            // rejected.
            Device device = em.find(Device.class, (short) scales.getScalesNumber());
            if (device != null) {
                throw new Exception("Весы с номером " + scales.getScalesNumber()
                        + " уже существуют");
            }

            device = new Device();

            device.setAddress(scales.getAddress());
            device.setPort(scales.getPort());
            device.setDeviceName(scales.getScalesName());
            device.setDeviceNumber((short) scales.getScalesNumber());
            // notLoad is stored as doNotLoad 1. Such a device is skipped by loadProduct and by
            // loadProductToDevice.
            if (scales.isNotLoad()) {
                device.setDoNotLoad((short) 1);
            } else {
                device.setDoNotLoad((short) 0);
            }
            // The model string is the DeviceType key. getScales and getScalesList return the type
            // name in the same field.
            DeviceType deviceType = em.find(DeviceType.class, scales.getScalesModel());
            if (deviceType == null) {
                throw new Exception("Весы такого типа не поддерживаются");
            }
            device.setDeviceType(deviceType);

            // An empty binding set lets loadProductToDevice add bindings to it straight away.
            device.setGoodsInScales(new HashSet<GoodsInScale>());
            device.setGoodsStates(null);
            device.setStatus((short) scales.getStatus());

            Query query;

            // Matched groups get the device added to their device set, and the device gets the
            // groups.
            if (scales.getProductsGroupsList() != null && !scales.getProductsGroupsList().isEmpty()) {
                // Group numbers are written into the query text with the trailing separator cut,
                // as in addProductsGroup. Unknown numbers are dropped.
                String strQuery = "SELECT goodsGroup FROM GoodsGroup goodsGroup WHERE goodsGroup.groupNumber IN (";
                for (Integer groupNumber : scales.getProductsGroupsList()) {
                    strQuery += groupNumber.toString() + ", ";
                }
                strQuery = strQuery.substring(0, strQuery.length() - 2);
                strQuery += ")";
                query = em.createQuery(strQuery);

                List<GoodsGroup> groupsList = query.getResultList();

                Set<GoodsGroup> groupsSet = new HashSet<GoodsGroup>(groupsList);
                device.setGoodsGroups(groupsSet);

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
            if (scales.getDepartmentNumbersList() != null && !scales.getDepartmentNumbersList().isEmpty()) {
                // Department numbers are turned into an IN list the same way. Unknown numbers
                // disappear from the set instead of failing.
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

            // The device is persisted before updateDevice creates bindings that refer to it.
            em.persist(device);

            // With groups the device loads in group mode, otherwise from its departments and its
            // own states.
            updateDevice(device);

            ScalesComponent.addDevice(device);

        } catch (Exception ex) {
            Logger.externalLogger.error("EXCEPTION\n Message: ", ex);
            throw ex;
        }
        return 0;
    }

    @Transactional(rollbackFor = Exception.class)
    private boolean containsGoodsState(GoodsState goodsState, List<ProductInDepart> productInDeparts) {
        // Tells whether the list already has an entry with this state's department number and
        // goods code. States without a department never match, so each device-bound state gets its
        // own entry.
        boolean ans = false;
        for (ProductInDepart productInDepart : productInDeparts) {
            if (goodsState.getDepart() != null) {
                Integer departmentNumber = productInDepart.getDepartmentNumber();
                Integer goodsDepartNumber = goodsState.getDepart().getDepartNumber().intValue();
                // departmentNumber is compared with equals against an Integer made from the Short
                // department number, so the two boxed types agree.
                if (departmentNumber.equals(goodsDepartNumber)
                        && goodsState.getGoods().getCode().equals(productInDepart.getProductCode())) {
                    ans = true;
                }
            }
        }
        return ans;
    }

    private Integer generatePlu(Device device, String barcode) throws Exception {
        // The Settings row with id 1 must exist. pluAsLoadCode 0 allocates the smallest free PLU
        // on the device, and any other value derives the PLU from the barcode.
        Settings settings = em.find(Settings.class, 1);

        // Если не PLU по коду прогрузки
        Integer plu = 1;
        // The scan restarts from the first binding after each step. With PLUs 1, 2 and 4 on the
        // device it settles on 3.
        if (settings.getPluAsLoadCode().intValue() == 0) {
            boolean flag = true;
            while (flag) {
                flag = false;
                for (GoodsInScale gis : device.getGoodsInScales()) {
                    if (plu.equals(gis.getId().getPlu())) {
                        flag = true;
                    }
                }
                if (flag) {
                    plu++;
                }
            }
        } else {
            // The prefix is the first two characters and the code is taken from index 2 on. For
            // "2100042" the prefix is 21 and the code is 00042, so with offset 100 the PLU is 142.
            Integer prefix = Integer.parseInt(barcode.substring(0, 2));
            String barcodeWithoutPrefix = barcode.substring(2);
            Prefix prefixSettings = em.find(Prefix.class, prefix);
            // A prefix missing from the table adds no offset.
            Integer offset = 0;
            if (prefixSettings != null) {
                offset = prefixSettings.getOffset();
            }

            try {
                // Every character after the prefix must be a digit, otherwise the call fails. The
                // barcode needs at least two characters for the prefix, and importProduct accepts
                // barcodes of three or more.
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

            // Department keys are Short, and an unknown number fails the call.
            Depart depart = em.find(Depart.class, (short) departmentNumber);
            if (depart == null) {
                throw new Exception("Отдел " + departmentNumber + " не найден");
            }
            department = new Department();
            department.setDepartmentName(depart.getDepartName());
            department.setDepartmentNumber(depart.getDepartNumber().shortValue());
            List<Integer> scalesNumberList = new ArrayList<Integer>();
            // A department without a devices collection returns an empty scales list.
            if (depart.getDevices() != null) {
                for (Device device : depart.getDevices()) {
                    scalesNumberList.add(device.getDeviceNumber().intValue());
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
            // Lists every department with its scale numbers.
            Query query = em.createQuery("SELECT depart FROM Depart depart");

            List<Depart> departs = query.getResultList();
            
            // Only the department count is logged.
            Logger.externalLogger.debug("\n" + departs.size() + "departments");
            
            Department department;
            for (Depart d : departs) {
                department = new Department();
                department.setDepartmentName(d.getDepartName());
                department.setDepartmentNumber(d.getDepartNumber().shortValue());
                List<Integer> scalesNumberList = new ArrayList<Integer>();
                // Unlike getDepartment, the devices collection is used without a null check.
                for (Device device : d.getDevices()) {
                    scalesNumberList.add(device.getDeviceNumber().intValue());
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
            // The device query result is only tested for null and not otherwise used.
            Query query = em.createQuery("SELECT device FROM Device device");
            if (query.getResultList() == null) {
                throw new Exception("Весы отсутствуют");
            }

            query = em.createQuery("SELECT depart FROM Depart depart");
            List<Depart> departs = query.getResultList();
            if (departs == null) {
                throw new Exception("Отделы отсутствуют");
            }

            // One link is produced for each department and device pair. Departments with a null
            // devices collection add none.
            for (Depart depart : departs) {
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
            // One link per group and device pair, skipping groups with a null devices collection.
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
        // Message keys are ints. An unknown number fails the call.
        Messages mess = em.find(Messages.class, messageNumber);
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
        // Converts every message to the service type, in the order the query returns them.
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
            // Builds the service view of the goods, with only its actual (status 1) states.
            goods = em.find(Goods.class, productCode);
            if(goods == null) {
                throw new Exception("Товар " + productCode + " не найден");
            }            
            product = new Product();
            product.setCode(goods.getCode());
            product.setName(goods.getGoodsName());
            // The stored base price is narrowed to int.
            product.setPriceBase(goods.getPriceBase().intValue());
            // Type 0 is WEIGHT, and any other value is NON_WEIGHT.
            if (goods.getType().shortValue() == 0) {
                product.setWeightType(WeightType.WEIGHT);
            }
            else {
                product.setWeightType(WeightType.NON_WEIGHT);
            }
            List<Integer> groupNumbers = new ArrayList<>();
            // A goods without a groups collection gets an empty group list.
            if (goods.getGoodsGroups() != null) {
                for (GoodsGroup goodsGroup : goods.getGoodsGroups()) {
                    groupNumbers.add(goodsGroup.getGroupNumber());
                }
            }
            product.setGroupNumbers(groupNumbers);
            // The Message object is always present. Goods without a message report a null number
            // and no texts.
            Message message = new Message();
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
            // A null states collection fails the call, while an empty one returns a product with
            // no states.
            if (goods.getGoodsStates() == null) {
                throw new Exception("Товар " + goods.getCode() + " не имеет параметров в отделах");
            }
            if (goods.getGoodsStates() != null) {
                for (GoodsState goodsState : goods.getGoodsStates()) {
                    // States at status 2 are left out of the result.
                    if (goodsState.getStatus().shortValue() == 1) {
                        ProductState productState = new ProductState();
                        productState.setAddPrice1(goodsState.getAddPrice1());
                        productState.setAddPrice2(goodsState.getAddPrice2());
                        productState.setAddPrice3(goodsState.getAddPrice3());
                        productState.setPrice(goodsState.getPrice());
                        productState.setBarCode(goodsState.getBarCode());
                        // A device-bound state reports department 0 with an empty name, and a
                        // department-bound one reports scales 0 with an empty name.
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
                        if(goodsState.getDevice() != null) {
                            productState.setScalesNumber(goodsState.getDevice().getDeviceNumber().shortValue());
                            productState.setScalesName(goodsState.getDevice().getDeviceName());
                        } else {
                            productState.setScalesNumber(0);
                            productState.setScalesName("");
                        }
                        productState.setExpiration(goodsState.getValidity().shortValue());                        
                        productStates.add(productState);
                    }
                }   
            }                    
            product.setProductStates(productStates);
            Logger.externalLogger.debug("Product:\n" + product);
        } catch (Exception ex) {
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
            // Collects the groups of all goods that have a state in the listed departments, each
            // group once.
            for(Department department : departmentList) {
                // Each department must exist and have a goods states collection, otherwise the
                // call fails.
                Depart depart =  em.find(Depart.class, (short) department.getDepartmentNumber());
                for (GoodsState gs : depart.getGoodsStates()) {
                    // A product in several groups contributes each of its groups. The same group
                    // can also be reached through several goods states; it is listed once.
                    for (GoodsGroup gg : gs.getGoods().getGoodsGroups()) {
                        if(productsGroupList.stream().noneMatch(pg -> pg.getNumber() == gg.getGroupNumber())){
                            // The public getProductsGroup(GoodsGroup) converts the group, reading
                            // its devices and goods without null checks.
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
    
    @Transactional(rollbackFor = Exception.class)
    private List<ProductsGroup> getProductGroupsFromGoodsGroups
                                    (Set<GoodsGroup> goodsGroups) throws Exception {
        // Converts each group into its service form. Each group must have non-null goods and
        // devices collections.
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
            // Unlike getProductSingleStateList, this gives one row for every actual state of every
            // goods, so goods in several departments appear several times.
            Query query = em.createQuery("SELECT g FROM Goods g");
            List<Goods> goodses = query.getResultList();
            if (goodses != null) {
                for (Goods goods : goodses) {
                    for (GoodsState goodsState : goods.getGoodsStates()) {
                        if (goodsState.getStatus().shortValue() == 1) {
                            ProductInDepart productInDepart = new ProductInDepart();                    
                            productInDepart.setProductCode(goods.getCode());
                            // Types other than 0 and 1 are reported as WEIGHT here, while
                            // getProduct reports them as NON_WEIGHT.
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
                        productInDepart.setPriceBase(goods.getPriceBase().intValue());
                        if(goods.getMessages() != null) {
                            productInDepart.setMessageNumber(goods.getMessages().getMessageNumber());
                        } else {
                            productInDepart.setMessageNumber(null);
                        }                  
                        // Barcode, date, prices and expiry come from the state, and name, base
                        // price and message come from the goods.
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
                        // A device-bound state reports department 0 with an empty name, and a
                        // department-bound one reports scales 0.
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

	@Override
	@WebMethod
	@Transactional(rollbackFor = Exception.class)
	public List<ProductInScales> getProductInScalesList(Scales scales)
			throws Exception {
		// Describes what each binding of the device holds and what it should hold, with one or two
		// rows per binding.
		List<ProductInScales> productInScalesList = new ArrayList<ProductInScales>();
		try {
			// The scales number is narrowed to the Short device key, and an unknown device fails
			// the call.
			Device device = em.find(Device.class,
					(short) scales.getScalesNumber());
			if (device == null) {
				throw new Exception("Весы " + scales.getScalesNumber()
						+ " не найдены");
			}
			if (device.getGoodsInScales() != null) {				
				for (GoodsInScale gis : device.getGoodsInScales()) {
					// This branch covers bindings with something loaded, a non-null and non-zero
					// currentStateId.
					if ((gis.getCurrentStateId() != null)
							&& (gis.getCurrentStateId() != 0)) {
						// Something is loaded but the target was cleared. Two rows result: an OLD
						// row with the loaded state and a mostly empty row for the pending
						// removal.
						if (gis.getGoodsState() == null) {
							ProductInScales productInScales = new ProductInScales();
							// The loaded state is not the target, so it is fetched by id. A
							// missing state fails the whole listing.
							GoodsState gs = em.find(GoodsState.class,
									gis.getCurrentStateId());
							if (gs == null) {
								throw new Exception(
										"Текущее состояние товара с PLU "
												+ gis.getId().getPlu()
												+ " не найдено");
							}
							productInScales.setAddPrice1(gs.getAddPrice1());
							productInScales.setAddPrice2(gs.getAddPrice2());
							productInScales.setAddPrice3(gs.getAddPrice3());
							productInScales.setPrice(gs.getPrice());
							productInScales.setProductName(gs.getGoods()
									.getGoodsName());
							if (gs.getGoods().getMessages() != null) {
								productInScales.setMessageNumber(gs.getGoods()
										.getMessages().getMessageNumber());
							} else {
								productInScales.setMessageNumber(null);
							}
							if (gs.getGoods().getType() == 0) {
								productInScales.setWeightType(WeightType.WEIGHT);
							} else {
								productInScales
										.setWeightType(WeightType.NON_WEIGHT);
							}
							productInScales.setBarcode(gs.getBarCode());
							productInScales.setDatein(gis.getDatein());
							productInScales.setDateToLoad(null);
							productInScales
									.setProductCode(gs.getGoods().getCode());
							productInScales.setPlu(gis.getId().getPlu());
							productInScales.setScalesNumber(gis.getId().getDeviceNumber().intValue());
							productInScales.setStatus(LoadStatus.OLD);
							productInScales.setExpiration(gs.getValidity());
							productInScalesList.add(productInScales);
							
							// The removal row carries only PLU, device and datein. It is ERROR
							// when the last load attempt set a positive status, otherwise NEW.
							productInScales = new ProductInScales();
							productInScales.setAddPrice1(null);
							productInScales.setAddPrice2(null);
							productInScales.setAddPrice3(null);
							productInScales.setPrice(null);
							productInScales.setMessageNumber(null);
							productInScales.setProductName(null);
							productInScales.setWeightType(null);
							productInScales.setBarcode(null);
							productInScales.setDatein(gis.getDatein());
							productInScales.setDateToLoad(null);
							productInScales.setProductCode(null);
							productInScales.setPlu(gis.getId().getPlu());
							productInScales.setScalesNumber(gis.getId().getDeviceNumber().intValue());
							if ((gis.getStatus() != null)
									&& (gis.getStatus() > 0)) {
								productInScales.setStatus(LoadStatus.ERROR);
							} else {
								productInScales.setStatus(LoadStatus.NEW);
							}
							productInScales.setExpiration(null);
							productInScalesList.add(productInScales);
						} else {
							// The target equals the loaded state, so a single LOADED row describes
							// the binding.
							if (gis.getGoodsState().getStateId()
									.compareTo(gis.getCurrentStateId()) == 0) {
								ProductInScales productInScales = new ProductInScales();
								GoodsState gs = gis.getGoodsState();
								productInScales.setAddPrice1(gs.getAddPrice1());
								productInScales.setAddPrice2(gs.getAddPrice2());
								productInScales.setAddPrice3(gs.getAddPrice3());
								productInScales.setPrice(gs.getPrice());
								productInScales.setProductName(gs.getGoods()
										.getGoodsName());
								if (gs.getGoods().getType() == 0) {
									productInScales
											.setWeightType(WeightType.WEIGHT);
								} else {
									productInScales
											.setWeightType(WeightType.NON_WEIGHT);
								}
								if (gs.getGoods().getMessages() != null) {
									productInScales.setMessageNumber(gs
											.getGoods().getMessages()
											.getMessageNumber());
								} else {
									productInScales.setMessageNumber(null);
								}
								productInScales.setBarcode(gs.getBarCode());
								productInScales.setDatein(gis.getDatein());
								productInScales.setDateToLoad(null);
								productInScales.setProductCode(gs.getGoods()
										.getCode());
								productInScales.setPlu(gis.getId().getPlu());
								productInScales.setScalesNumber(gis.getId().getDeviceNumber().intValue());
								productInScales
										.setStatus(LoadStatus.LOADED);
								productInScales.setExpiration(gs.getValidity());
								productInScalesList.add(productInScales);
							} else {
								// плохо(есть изменения, которые ещё не
								// загружены)
								ProductInScales productInScales = new ProductInScales();
								// The target differs from the loaded state. The first row shows
								// the target as NEW, or as ERROR after a failed attempt, and the
								// second shows the loaded state as OLD.
								GoodsState gs = gis.getGoodsState();
								productInScales.setAddPrice1(gs.getAddPrice1());
								productInScales.setAddPrice2(gs.getAddPrice2());
								productInScales.setAddPrice3(gs.getAddPrice3());
								productInScales.setPrice(gs.getPrice());
								productInScales.setProductName(gs.getGoods()
										.getGoodsName());
								if (gs.getGoods().getType() == 0) {
									productInScales
											.setWeightType(WeightType.WEIGHT);
								} else {
									productInScales
											.setWeightType(WeightType.NON_WEIGHT);
								}
								if (gs.getGoods().getMessages() != null) {
									productInScales.setMessageNumber(gs
											.getGoods().getMessages()
											.getMessageNumber());
								} else {
									productInScales.setMessageNumber(null);
								}
								productInScales.setBarcode(gs.getBarCode());
								productInScales.setDatein(gis.getDatein());
								productInScales.setDateToLoad(null);
								productInScales.setProductCode(gs.getGoods()
										.getCode());
								productInScales.setPlu(gis.getId().getPlu());
								productInScales.setScalesNumber(gis.getId().getDeviceNumber().intValue());
								if ((gis.getStatus() != null)
										&& (gis.getStatus() > 0)) {
									productInScales
											.setStatus(LoadStatus.ERROR);
								} else {
									productInScales.setStatus(LoadStatus.NEW);
								}
								productInScales.setExpiration(gs.getValidity());
								productInScalesList.add(productInScales);
								
								productInScales = new ProductInScales();
								// The loaded state is looked up by its id, since the binding only
								// refers to the target.
								gs = em.find(GoodsState.class,
										gis.getCurrentStateId());																
								if (gs == null) {
									throw new Exception(
											"Текущее состояние товара с PLU "
													+ gis.getId().getPlu()
													+ " не найдено");
								}
								productInScales.setAddPrice1(gs.getAddPrice1());
								productInScales.setAddPrice2(gs.getAddPrice2());
								productInScales.setAddPrice3(gs.getAddPrice3());
								productInScales.setPrice(gs.getPrice());
								productInScales.setProductName(gs.getGoods()
										.getGoodsName());
								if (gs.getGoods().getType() == 0) {
									productInScales
											.setWeightType(WeightType.WEIGHT);
								} else {
									productInScales
											.setWeightType(WeightType.NON_WEIGHT);
								}
								if (gs.getGoods().getMessages() != null) {
									productInScales.setMessageNumber(gs
											.getGoods().getMessages()
											.getMessageNumber());
								} else {
									productInScales.setMessageNumber(null);
								}
								productInScales.setBarcode(gs.getBarCode());
								productInScales.setDatein(gis.getDatein());
								productInScales.setDateToLoad(null);
								productInScales.setProductCode(gs.getGoods()
										.getCode());
								productInScales.setPlu(gis.getId().getPlu());
								productInScales.setScalesNumber(gis.getId().getDeviceNumber().intValue());
								productInScales.setStatus(LoadStatus.OLD);
								productInScales.setExpiration(gs.getValidity());
								productInScalesList.add(productInScales);
							}
						}
					} else {
						// Nothing is loaded. Without a target the binding is skipped, and with one
						// a single row for the pending load is produced.
						if (gis.getGoodsState() == null) {
							// нет ни текущего, ни нового состояния
							Logger.externalLogger.debug("Skipping empty list");
						} else {
							// поставлен на выгрузку
							ProductInScales productInScales = new ProductInScales();
							GoodsState gs = gis.getGoodsState();
							productInScales.setAddPrice1(gs.getAddPrice1());
							productInScales.setAddPrice2(gs.getAddPrice2());
							productInScales.setAddPrice3(gs.getAddPrice3());
							productInScales.setPrice(gs.getPrice());
							productInScales.setProductName(gs.getGoods()
									.getGoodsName());
							if (gs.getGoods().getType() == 0) {
								productInScales.setWeightType(WeightType.WEIGHT);
							} else {
								productInScales
										.setWeightType(WeightType.NON_WEIGHT);
							}
							if (gs.getGoods().getMessages() != null) {
								productInScales.setMessageNumber(gs.getGoods()
										.getMessages().getMessageNumber());
							} else {
								productInScales.setMessageNumber(null);
							}
							productInScales.setBarcode(gs.getBarCode());
							productInScales.setDatein(gis.getDatein());
							productInScales.setDateToLoad(null);
							productInScales.setProductCode(gs.getGoods()
									.getCode());
							productInScales.setPlu(gis.getId().getPlu());
							productInScales.setScalesNumber(gis.getId().getDeviceNumber().intValue());
							// Here only status 1 maps to ERROR, while the branches above treat any
							// positive value as ERROR.
							if ((gis.getStatus() != null) && (gis.getStatus() == 1)) {
								productInScales.setStatus(LoadStatus.ERROR);
							} else {
								productInScales.setStatus(LoadStatus.NEW);
							}
							productInScales.setExpiration(gs.getValidity());
							productInScalesList.add(productInScales);
						}
					}
				}
			} 			
		} catch (Exception ex) {
			Logger.externalLogger.error(
					"Error while gettings product in scales list, exception: ",
					ex);
			throw ex;
		}
		// The full list is logged before it is returned.
		Logger.externalLogger
				.debug("Products In Scales:\n" + productInScalesList);
		return productInScalesList;
	}

	// Формирует список продуктов
	@Transactional(rollbackFor = Exception.class)
	private List<Product> getProductsFromGoods(Set<Goods> goods)
			throws Exception {
		// Converts each goods into a Product with its actual states and group numbers.
		List<Product> productsList = new ArrayList<Product>();

		for (Goods g : goods) {
			Product product = new Product();
			product.setCode(g.getCode());
			if (g.getType() == 0) {
				product.setWeightType(WeightType.WEIGHT);
			} else {
				product.setWeightType(WeightType.NON_WEIGHT);
			}
			product.setName(g.getGoodsName());
			product.setPriceBase(g.getPriceBase().intValue());
			Message mess = new Message();
			if (g.getMessages() != null) {
				mess.setMessageNumber(g.getMessages().getMessageNumber());
				mess.setMessageText1(g.getMessages().getText1());
				mess.setMessageText2(g.getMessages().getText2());
				mess.setMessageText3(g.getMessages().getText3());
				mess.setMessageText4(g.getMessages().getText4());
			} else {
				mess.setMessageNumber(null);
				mess.setMessageText1(null);
				mess.setMessageText2(null);
				mess.setMessageText3(null);
				mess.setMessageText4(null);
			}
			product.setMessage(mess);
			List<ProductState> productStates = new ArrayList<ProductState>();
			// A null states collection fails the whole list, just as in getProduct.
			if (g.getGoodsStates() == null) {
				throw new Exception("Товар " + g.getCode()
						+ " не имеет параметров в отделах");
			}
			if (g.getGoodsStates() != null) {
				for (GoodsState goodsState : g.getGoodsStates()) {
					// берём действующие параметры
					if (goodsState.getStatus() == 1) {
						ProductState productState = new ProductState();
						productState.setAddPrice1(goodsState.getAddPrice1());
						productState.setAddPrice2(goodsState.getAddPrice2());
						productState.setAddPrice3(goodsState.getAddPrice3());
						productState.setPrice(goodsState.getPrice());
						productState.setBarCode(goodsState.getBarCode());

						// A device-bound state reports department 0 with an empty name.
						if (goodsState.getDepart() != null) {
							productState.setDepartmentNumber(goodsState
									.getDepart().getDepartNumber().shortValue());
							productState.setDepartmentName(goodsState
									.getDepart().getDepartName());
						} else {
							productState.setDepartmentNumber(0);
							productState.setDepartmentName("");
						}
						productState.setPlu(goodsState.getPlu());

						// статус
						switch (goodsState.getStatus()) {
						case 1:
							productState.setStatus(Status.ACTUAL);
							break;
						case 2:
							productState.setStatus(Status.NOTACTUAL);
							break;
						default:
							productState.setStatus(Status.ERROR);
							break;
						}

						if (goodsState.getDevice() == null) {
							productState.setScalesNumber(0);
							productState.setScalesName("");
						} else {
							productState.setScalesNumber(goodsState.getDevice()
									.getDeviceNumber().shortValue());
							productState.setScalesName(goodsState.getDevice()
									.getDeviceName());
						}
						productState.setExpiration(goodsState.getValidity()
								.shortValue());
						productStates.add(productState);
					}
				}
			}

			product.setProductStates(productStates);

			List<Integer> groupNumbers = new ArrayList<Integer>();
			// The groups collection is used without a null check, unlike getProduct.
			for (GoodsGroup goodsGroup : g.getGoodsGroups()) {
				groupNumbers.add(goodsGroup.getGroupNumber());
			}
			product.setGroupNumbers(groupNumbers);
			productsList.add(product);
		}

		return productsList;
	}

	@Transactional(rollbackFor = Exception.class)
	public ProductsGroup getProductsGroup(GoodsGroup gg) {
		// A helper that is public but not a web method, used by
		// getProductGroupListByDepartmentList. Both collections are read without null checks,
		// unlike getProductsGroup(int).
		ProductsGroup productsGroup = new ProductsGroup();
		productsGroup.setName(gg.getGroupName());
		productsGroup.setNumber(gg.getGroupNumber());

		List<String> productCodeList = new ArrayList<String>();
		List<Integer> deviceNumberList = new ArrayList<Integer>();
		for (Device device : gg.getDevices()) {
			deviceNumberList.add(device.getDeviceNumber().intValue());
		}
		for (Goods goods : gg.getGoodses()) {
			productCodeList.add(goods.getCode());
		}
		productsGroup.setProductsCodes(productCodeList);
		productsGroup.setScalesNumbers(deviceNumberList);
		return productsGroup;
	}

	@Override
	@WebMethod
	@Transactional(rollbackFor = Exception.class)
	public ProductsGroup getProductsGroup(int groupNumber)
			throws RemoteException, Exception {
		ProductsGroup productsGroup = null;
		try {
			// Group keys are plain ints, and an unknown number fails the call.
			GoodsGroup goodsGroup = em.find(GoodsGroup.class,
					groupNumber);
			if (goodsGroup == null) {
				throw new Exception("Группа " + groupNumber + " не найдена");
			}
			productsGroup = new ProductsGroup();
			productsGroup.setName(goodsGroup.getGroupName());
			productsGroup.setNumber(goodsGroup.getGroupNumber());

			List<String> productsCodes = new ArrayList<String>();
			List<Integer> scalesNumbers = new ArrayList<Integer>();
			
			// Null collections give empty lists in the result.
			if (goodsGroup.getDevices() != null) {
				for (Device device : goodsGroup.getDevices()) {
					scalesNumbers.add(device.getDeviceNumber().intValue());
				}
			}			

			if (goodsGroup.getGoodses() != null) {
				for (Goods goods : goodsGroup.getGoodses()) {
					productsCodes.add(goods.getCode());
				}
			}

			productsGroup.setProductsCodes(productsCodes);
			productsGroup.setScalesNumbers(scalesNumbers);
		} catch (Exception ex) {
			Logger.externalLogger.error(
					"Error while gettings products group, exception: ", ex);
			throw ex;
		}
		return productsGroup;
	}

	@Override
	@WebMethod
	@Transactional(rollbackFor = Exception.class)
	public List<ProductsGroup> getProductsGroupList() throws Exception {
		List<ProductsGroup> productsGroups = null;
		List<GoodsGroup> goodsGroups = null;
		Logger.externalLogger.debug("Getting products groups list");
		try {			
			// Loads every group and converts them through getProductGroupsFromGoodsGroups.
			Query query = em
					.createQuery("SELECT goodsGroup FROM GoodsGroup goodsGroup");
			goodsGroups = query.getResultList();
			// Going through a HashSet means the result order follows the set, not the query.
			Set<GoodsGroup> goodsGroupsSet = new HashSet<GoodsGroup>(goodsGroups);			
			productsGroups = getProductGroupsFromGoodsGroups(goodsGroupsSet);
		} catch (Exception ex) {
			Logger.externalLogger.error(
					"Error while getting products groups list, exception: ", ex);
			throw ex;
		}
		Logger.externalLogger.debug("Products groups:"
				+ productsGroups.toString());
		return productsGroups;
	}

	@Override
	@WebMethod
	@Transactional(rollbackFor = Exception.class)
	public List<ProductInDepart> getProductSingleStateList() throws Exception {
		// Lists actual states as in getProductInDepartList, but keeps one row per department and
		// product code.
		List<ProductInDepart> productInDepartList = new ArrayList<ProductInDepart>();
		List<Goods> goodses = null;
		try {
			Logger.externalLogger.debug("Getting ProductSingleStateList");
			Query query = em
					.createQuery("SELECT g FROM Goods g");

			goodses = query.getResultList();
			if (goodses != null) {
				for (Goods goods : goodses) {
					for (GoodsState goodsState : goods.getGoodsStates()) {
						if (goodsState.getStatus() == 1) {
							// The first actual state found for a given department and code wins. A
							// goods with two actual states in department 3 under different
							// barcodes yields one row. Device-bound states always pass.
							if (!containsGoodsState(goodsState,
									productInDepartList)) {
								ProductInDepart productInDepart = new ProductInDepart();
								productInDepart.setProductCode(goods.getCode());

								switch (goods.getType()) {
								case 0:
									productInDepart
											.setWeightType(WeightType.WEIGHT);
									break;
								case 1:
									productInDepart
											.setWeightType(WeightType.NON_WEIGHT);
									break;
								// Types other than 0 and 1 are reported as WEIGHT.
								default:
									productInDepart
											.setWeightType(WeightType.WEIGHT);
									break;
								}

								productInDepart.setProductName(goods
										.getGoodsName());
								productInDepart.setPriceBase(goods
										.getPriceBase().intValue());
								if (goods.getMessages() != null) {
									productInDepart.setMessageNumber(goods
											.getMessages().getMessageNumber());
								} else {
									productInDepart.setMessageNumber(null);
								}

								productInDepart.setBarcode(goodsState
										.getBarCode());
								productInDepart.setDatein(goodsState
										.getDatein());
								productInDepart.setPrice(goodsState.getPrice());
								productInDepart.setAddPrice1(goodsState
										.getAddPrice1());
								productInDepart.setAddPrice2(goodsState
										.getAddPrice2());
								productInDepart.setAddPrice3(goodsState
										.getAddPrice3());
								productInDepart.setExpiresIn(goodsState
										.getValidity().shortValue());

								switch (goodsState.getStatus()) {
								case 1:
									productInDepart.setStatus(Status.ACTUAL);
									break;
								case 2:
									productInDepart.setStatus(Status.NOTACTUAL);
									break;
								default:
									productInDepart.setStatus(Status.ERROR);
									break;
								}

								if (goodsState.getDepart() != null) {
									productInDepart.setDepartmentNumber(goodsState
											.getDepart().getDepartNumber()
											.shortValue());
									productInDepart.setDepartmentName(goodsState
											.getDepart().getDepartName());
								} else {
									productInDepart.setDepartmentNumber(0);
									productInDepart.setDepartmentName("");
								}

								if (goodsState.getDevice() != null) {
									productInDepart.setScalesNumber(goodsState
											.getDevice().getDeviceNumber()
											.shortValue());
								} else {
									productInDepart.setScalesNumber(0);
								}
								// Rows are added in the order the goods and their states are
								// iterated.
								productInDepartList.add(productInDepart);
							}
						}
					}
				}
			}
			Logger.externalLogger.debug("Products In Departs:\n"
					+ productInDepartList.toString());
			return productInDepartList;
		} catch (Exception ex) {
			Logger.externalLogger.error(
					"Error while getting product in departs list, exception: ",
					ex);
			throw ex;
		}
	}

    @Override
    @WebMethod
    @Transactional(rollbackFor = {java.lang.Exception.class})
    public List<ProductInDepart> getProductSingleStateList(ProductsFilter filter) throws Exception {
        // Метод ищет товары из определенных отделов без дублей..
        if (filter == null) return getProductSingleStateList();
        // With a filter, the rows come from one JPQL query and are de-duplicated by value, instead
        // of walking the entities.
        List<ProductInDepart> productInDepartList = new ArrayList<ProductInDepart>();

        // The select list fixes the positions read from each result row below, code at 0 through
        // device number at 15. The LEFT JOINs keep goods without groups, messages or bindings.
        // Joining groups, department devices and group devices multiplies the rows, which the
        // check before adding removes again. The date is taken from the binding, not from the
        // state.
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
        // Collects the named parameters the text refers to. They are bound after the query is
        // created.
        Map<String, Object> qryParams = new HashMap<String, Object>();

        // формирование запроса на основе данных объекта ProductsFilter
        // (строковые значения передаются как параметры запроса)
        if (filter.getGoodsName() != null) {
            // The column and the value are both upper-cased, so the match ignores case. EQUALS uses
            // "=", CONTAINS wraps the value in %...% and STARTING appends %. Values are bound
            // as named parameters.
            qryString += " AND (UPPER(g.goodsName)";
            switch (filter.getGoodsNameFindType()) {
                case EQUALS:
                    qryString += " = :goodsName";
                    qryParams.put("goodsName", filter.getGoodsName().toUpperCase());
                    break;
                case CONTAINS:
                    qryString += " LIKE :goodsName";
                    qryParams.put("goodsName", "%" + filter.getGoodsName().toUpperCase() + "%");
                    break;
                case STARTING:
                    qryString += " LIKE :goodsName";
                    qryParams.put("goodsName", filter.getGoodsName().toUpperCase() + "%");
                    break;
            }
            qryString += ")";
        }
        // The product code filter works like the name filter, upper-casing both sides.
        if (filter.getProductCode() != null) {
            qryString += " AND (UPPER(g.code)";
            switch (filter.getProductCodeFindType()) {
                case EQUALS:
                    qryString += " = :productCode";
                    qryParams.put("productCode", filter.getProductCode().toUpperCase());
                    break;
                case CONTAINS:
                    qryString += " LIKE :productCode";
                    qryParams.put("productCode", "%" + filter.getProductCode().toUpperCase() + "%");
                    break;
                case STARTING:
                    qryString += " LIKE :productCode";
                    qryParams.put("productCode", filter.getProductCode().toUpperCase() + "%");
                    break;
            }
            qryString += ")";
        }
        // The barcode filter is applied to the state's barcode, upper-casing both sides.
        if (filter.getBarcode() != null) {
            qryString += " AND (UPPER(gs.barCode)";
            switch (filter.getBarcodeFindType()) {
                case EQUALS:
                    qryString += " = :barcode";
                    qryParams.put("barcode", filter.getBarcode().toUpperCase());
                    break;
                case CONTAINS:
                    qryString += " LIKE :barcode";
                    qryParams.put("barcode", "%" + filter.getBarcode().toUpperCase() + "%");
                    break;
                case STARTING:
                    qryString += " LIKE :barcode";
                    qryParams.put("barcode", filter.getBarcode().toUpperCase() + "%");
                    break;
            }
            qryString += ")";
        }
        // PLU is a number and is put straight into the query text. CONTAINS and STARTING match its
        // digits as text, with the value bound as a parameter.
        if (filter.getPLU() != null) {
            // EQUALS, GREATETHEN and LESSTHEN compare the number directly. The text-matching modes
            // also require a non-null PLU.
            qryString += " AND (gs.plu";
            switch (filter.getPLUFindType()) {
                case EQUALS:
                    qryString += " = " + filter.getPLU();
                    break;
                case CONTAINS:
                    qryString += " IS NOT NULL AND str(gs.plu) LIKE :plu";
                    qryParams.put("plu", "%" + filter.getPLU() + "%");
                    break;
                case STARTING:
                    qryString += " IS NOT NULL AND str(gs.plu) LIKE :plu";
                    qryParams.put("plu", filter.getPLU() + "%");
                    break;
                case GREATETHEN:
                    qryString += " > " + filter.getPLU();
                    break;
                case LESSTHEN:
                    qryString += " < " + filter.getPLU();
                    break;
            }
            qryString += ")";
        }
        // WEIGHT selects goods type 0 and NON_WEIGHT type 1, matching how addProduct stores the
        // type.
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

        // Department numbers go straight into the text: one gives "=", several give an IN list, so
        // departments 2 and 5 add " AND (dep.departNumber IN (2,5))".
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

        // A device matches when it is the state's own device, a device of the state's department,
        // or a device of one of the goods' groups. For devices 4 and 7 the clause is
        // "sc.deviceNumber IN (4,7) OR depsc.deviceNumber IN (4,7) OR grsc.deviceNumber IN (4,7)".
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

        // Group numbers are added in the same way, matching any group the goods belongs to.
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
            // The final text is logged just before it is parsed.
            Query query = em.createQuery(qryString);
            for (Map.Entry<String, Object> qryParam : qryParams.entrySet()) {
                query.setParameter(qryParam.getKey(), qryParam.getValue());
            }
            // Each row is an Object[] laid out as in the select list.
            List<Object[]> resultSet = query.getResultList();
            ProductInDepart productInDepart;
            for (Object[] resultRow : resultSet){
                productInDepart = new ProductInDepart();
                // A row without a product code is skipped.
                if (resultRow[0] == null) {
                    Logger.errorLogger.debug("Query returns empty ProductCode");
                    continue;
                }
                else productInDepart.setProductCode(resultRow[0].toString());
                // A null type leaves the weight type unset, and other unknown values become
                // WEIGHT.
                if (resultRow[1] != null) switch (Integer.parseInt(resultRow[1].toString())) {
                    case (0): productInDepart.setWeightType(WeightType.WEIGHT); break;
                    case (1): productInDepart.setWeightType(WeightType.NON_WEIGHT); break;
                    default: productInDepart.setWeightType(WeightType.WEIGHT); break;
                }
                productInDepart.setProductName(resultRow[2] == null ? "" : resultRow[2].toString());
                // Numeric columns go through toString and parseInt, so nulls become 0 except the
                // message number, which stays null.
                productInDepart.setPriceBase(resultRow[3] == null ? 0 : Integer.parseInt(resultRow[3].toString()));
                productInDepart.setMessageNumber(resultRow[4] == null ? null : Integer.parseInt(resultRow[4].toString()));
                productInDepart.setBarcode(resultRow[5] == null ? null : resultRow[5].toString());
                // Timestamp.toString gives the yyyy-mm-dd hh:mm:ss.f form that Timestamp.valueOf
                // parses back.
                productInDepart.setDatein(resultRow[6] == null ? null : Timestamp.valueOf(resultRow[6].toString()));
                productInDepart.setPrice(resultRow[7] == null ? 0 : Integer.parseInt(resultRow[7].toString()));
                productInDepart.setAddPrice1(resultRow[8] == null ? 0 : Integer.parseInt(resultRow[8].toString()));
                productInDepart.setAddPrice2(resultRow[9] == null ? 0 : Integer.parseInt(resultRow[9].toString()));
                productInDepart.setAddPrice3(resultRow[10] == null ? 0 : Integer.parseInt(resultRow[10].toString()));
                productInDepart.setExpiresIn(resultRow[11] == null ? 0 : Integer.parseInt(resultRow[11].toString()));
                if (resultRow[12] != null) switch (Integer.parseInt(resultRow[12].toString())) {
                    case (1): productInDepart.setStatus(Status.ACTUAL); break;
                    case (2): productInDepart.setStatus(Status.NOTACTUAL); break;
                    default: productInDepart.setStatus(Status.ERROR); break;
                }
                productInDepart.setDepartmentNumber(resultRow[13] == null ? 0 : Integer.parseInt(resultRow[13].toString()));
                productInDepart.setDepartmentName(resultRow[14] == null ? null : resultRow[14].toString());
                productInDepart.setScalesNumber(resultRow[15] == null ? 0 : Integer.parseInt(resultRow[15].toString()));
                // The joins produce the same values many times. contains relies on
                // ProductInDepart.equals and scans the list for each row.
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
            // Loads all goods and converts them with getProductsFromGoods. One goods without
            // states fails the whole list.
            Query query = em.createQuery("SELECT g FROM Goods g");
            List<Goods> goods = query.getResultList();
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
            // Scale keys are Short, and an unknown number fails the call.
            Device device = em.find(Device.class, (short) scalesNumber);
            if (device == null) throw new Exception("Весы " + scalesNumber + " не найдены");
            scales = new Scales();
            scales.setScalesName(device.getDeviceName());
            scales.setAddress(device.getAddress());
            // A null doNotLoad reads as loading allowed.
            scales.setNotLoad(device.getDoNotLoad() != null && device.getDoNotLoad().shortValue()!=0);
            scales.setPort(device.getPort());
            // The device type must be set, since its name is returned as the model.
            scales.setScalesModel(device.getDeviceType().getTypeName());
            scales.setScalesNumber(device.getDeviceNumber().shortValue());
            scales.setStatus(device.getStatus().shortValue());
            List<Integer> productsGroupsList = new ArrayList<Integer>();
            List<Integer> departmentNumbersList = new ArrayList<Integer>();
            // Null collections give empty lists.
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

    @Transactional(rollbackFor = {java.lang.Exception.class})
    private List<Scales> getScalesFromDevices(Set<Device> devices) throws Exception{
        // Converts each device. Every device must have a type and non-null departs and groups
        // collections.
        List<Scales> scalesList = new ArrayList<Scales>();
        for (Device d : devices) {
            Scales scales = new Scales();
            scales.setAddress(d.getAddress());
            scales.setPort(d.getPort());
            scales.setScalesModel(d.getDeviceType().getTypeName());
            scales.setScalesName(d.getDeviceName());
            scales.setScalesNumber(d.getDeviceNumber().shortValue());
            scales.setStatus(d.getStatus().shortValue());

            // A null doNotLoad reads as loading allowed, as in getScales.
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
            // Order follows the HashSet built below, not the query.
            Query query = em.createQuery("SELECT d From Device d");
            List<Device> devices = query.getResultList();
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
            // Returns the type names, which are the values addScales and modifyScales accept as
            // models.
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

        // Offers the goods to every device whose doNotLoad is 0. Devices with a null doNotLoad
        // don't match this condition.
        Query query = em.createQuery("SELECT device FROM Device device WHERE device.doNotLoad = 0");
        List<Device> devices = query.getResultList();
        for (Device device:devices){
            // Each device decides for itself which state of the goods, if any, it gets.
            loadProductToDevice(goods, device);
        }

        Logger.externalLogger.debug("<< loadingProduct");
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
        for( Iterator<GoodsState> it = goods.getGoodsStates().iterator(); it.hasNext();){
            goodsState = it.next();
            if (goodsState.getDevice() != null){
                if (goodsState.getDevice().getDeviceNumber().compareTo(device.getDeviceNumber()) == 0){
                    loadProductToDevice(goodsState, device);
                    return 0;
                }
            }
        }
        // A device with groups takes states only through groups. Goods in none of its groups get
        // nothing here, and the department path below is not tried.
        if (device.getGoodsGroups() != null && !device.getGoodsGroups().isEmpty()) {
            for (GoodsGroup gg : device.getGoodsGroups()) {
                if (gg.getGoodses().contains(goods)) {
                    // The state passed on is the one selectGoodsState returns for this device.
                    // Goods in two of the device's groups reach here twice, and the second call
                    // finds the binding already there.
                    GoodsState goodsState1 = selectGoodsState(goods, device);
                    if (goodsState1 != null) loadProductToDevice(goodsState1, device);
                }
            }
            return 0;
        }
        // In department mode each actual, department-bound state of a department linked to the
        // device is loaded. Device-bound states of other devices are left out.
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

    private int loadProductToDevice(GoodsState goodsState, Device device) throws Exception {
        // Nothing happens when the state already has a binding on this device. Otherwise an
        // existing binding is reused or a new one is made.
        boolean loaded = false;
        if (goodsState.getGoodsInScales() != null) {
            for (GoodsInScale gis : goodsState.getGoodsInScales()) {
                if (gis.getId().getDeviceNumber().compareTo(device.getDeviceNumber()) == 0) {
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
                    // The device number and PLU are numbers placed into the query text. Bindings
                    // found for that pair are reassigned to this state and taken out of their
                    // previous state's set.
                    Query query = em.createQuery("SELECT goodsInScale FROM " +
                            "GoodsInScale goodsInScale WHERE goodsInScale.id.deviceNumber = " +
                            device.getDeviceNumber() + " AND " +
                            "goodsInScale.id.plu = " + goodsState.getPlu());

                    List<GoodsInScale> goodsInScaleList = query.getResultList();

                    if (goodsInScaleList != null && goodsInScaleList.isEmpty() == false) {
                        for (GoodsInScale gis : goodsInScaleList) {
                            // The new datein marks the binding as changed.
                            gis.setDatein(new Timestamp(new Date().getTime()));

                            if (gis.getGoodsState() != null) {
                                gis.getGoodsState().getGoodsInScales().remove(gis);
                            }

                            gis.setGoodsState(goodsState);
                            em.merge(gis);
                        }

                        // Reuse ends the call, and no new binding is created.
                        return 0;
                    }
                }

                    // create mapping for new goodsState
                GoodsInScale goodsInScale = null;
                // Without a PLU on the state, generatePlu picks one from the device's bindings or
                // from the barcode, depending on the settings.
                Integer plu = goodsState.getPlu();
                if (plu == null) {
                    plu = generatePlu(device, goodsState.getBarCode());
                }

                // A binding may already exist under this key without having been found by the
                // query above, for example when the PLU was generated.
                goodsInScale = getGoodsInScale(device, plu);

                if (goodsInScale == null) {
                    // A new binding starts with nothing loaded (currentStateId 0) and status 0,
                    // which getProductInScalesList reports as NEW.
                    goodsInScale = new GoodsInScale();
                    try {
                        goodsInScale.setId(new GoodsInScaleId(device.getDeviceNumber(), plu));
                    } catch (NonUniqueObjectException ex) {
                        throw new Exception("PLU с номером " + plu +
                            " уже привязана к весам " + device.getDeviceNumber());
                    }

                    goodsInScale.setDevice(device);
                    goodsInScale.setGoodsState(goodsState);
                    goodsInScale.setDatein(new Timestamp(new Date().getTime()));
                    goodsInScale.setCurrentStateId(0L);
                    goodsInScale.setStatus((short) 0);

                    // Loading mode 1, which setMainSettings stores for MANUAL, puts the load date
                    // at the start of year 3000. Every other mode uses 1980.
                    // GregorianCalendar.set(year, month, day) keeps the current time of day.
                    Settings settings = em.find(Settings.class, 1);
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
                        // The flush at the end of this block sends the insert now, so a clash with
                        // an existing key is reported here with a message naming the PLU and
                        // device.
                        em.persist(goodsInScale);
                        Logger.externalLogger.debug("-- persisted ");    
                        if (device.getGoodsInScales() == null) {
                            device.setGoodsInScales(new HashSet<GoodsInScale>());
                        }
                        // The binding is added to both the device's set and the state's set, so
                        // the rest of this transaction sees it from both sides.
                        device.getGoodsInScales().add(goodsInScale);
                        em.merge(device);
                        if (goodsState.getGoodsInScales() == null){
                            goodsState.setGoodsInScales(new HashSet<GoodsInScale>());
                        }
                        goodsState.getGoodsInScales().add(goodsInScale);
                        em.merge(goodsState);
                        Logger.externalLogger.debug("-- merged ");
                        em.flush();
                        Logger.externalLogger.debug("-- flushed ");
                    } catch (NonUniqueObjectException ex) {
                        Logger.externalLogger.error("Ошибка при привязке PLU " +
                            goodsInScale.getId().getPlu() + " к весам" +
                            goodsInScale.getId().getDeviceNumber(), ex);

                        throw new Exception("PLU с номером " + plu +
                            " уже привязана к весам " + device.getDeviceNumber() );
                    } catch (PersistenceException ex) {
                        Logger.externalLogger.error("Ошибка при привязке PLU " +
                            goodsInScale.getId().getPlu() + " к весам" +
                            goodsInScale.getId().getDeviceNumber(), ex);
                    throw new PersistenceException("Ошибка при привязке PLU " +
                            goodsInScale.getId().getPlu() + " к весам" +
                            goodsInScale.getId().getDeviceNumber() );
                    }

                    goodsInScale.getDevice().getGoodsInScales().add(goodsInScale);
                    if (goodsState.getGoodsInScales() != null) {
                        goodsState.getGoodsInScales().add(goodsInScale);
                    } else {
                        Set<GoodsInScale> goodsInScalesSet = new HashSet<GoodsInScale>();
                        goodsInScalesSet.add(goodsInScale);

                        goodsState.setGoodsInScales(goodsInScalesSet);
                    }
                } else {
                    // A binding found by key is reassigned to this state and leaves the set of its
                    // former state.
                    if (goodsInScale.getGoodsState() != null) {
                        goodsInScale.getGoodsState().getGoodsInScales().remove(goodsInScale);
                    }
                    // The binding keeps its device and PLU but now carries this state, and its
                    // datein is renewed.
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
        // Returns null when the device has no binding for this PLU.
        return em.find(GoodsInScale.class,
                        new GoodsInScaleId(device.getDeviceNumber(), plu));
        }

    @Override
    @WebMethod
    @Transactional(rollbackFor=Exception.class)
    public int modifyDepartment(Department department) throws Exception {
        // Renames a department and replaces its scales, then recomputes every device that was or
        // now is linked.
        int returnResult = 0;
        String logMessage = "Modify department:" + department;
        Logger.externalLogger.debug(logMessage);

        try {
            List<Device> devicesToUpdate = new ArrayList<Device>();
            // Department keys are Short, and an unknown number fails the call.
            Depart depart = em.find(Depart.class, (short) department.getDepartmentNumber());
            if (depart == null) {
                throw new Exception("Отдел " + department.getDepartmentNumber() +
                    " не найден");
            }

            depart.setDepartName(department.getDepartmentName());
            depart.setDepartNumber((short) department.getDepartmentNumber());
            // Each current device drops the department and is remembered for recomputation, so
            // devices taken out of the department lose its states.
            for (Device device : depart.getDevices()) {
                device.getDeparts().remove(depart);
                if (!devicesToUpdate.contains(device)) {
                    devicesToUpdate.add(device);
                }
            }
            Set<Device> devices = new HashSet<Device>();
            // The scales list must be non-null, and an unknown device fails the whole change.
            for (Integer scalesNumber : department.getScalesNumberList()) {
                Device device = em.find(Device.class, scalesNumber.shortValue());
                if (device == null) {
                    throw new Exception("Весы " + scalesNumber + " не найдены");
                }
                if (!devicesToUpdate.contains(device)) {
                    devicesToUpdate.add(device);
                }
                device.getDeparts().add(depart);
                devices.add(device);
            }
            depart.setDevices(devices);

            // Every affected device is recomputed once, because the list skips repeats.
            for (Device device : devicesToUpdate) {
                updateDevice(device);
            }

        } catch (Exception ex) {
            Logger.externalLogger.error("Error while modifying department, exception: ", ex);
            throw ex;
        }

        return returnResult;
    }

    @Override
    @WebMethod
    @Transactional(rollbackFor = Exception.class)
    public int modifyMessage(Message message) throws Exception {
        int returnResult = 0;

        // The message number must be given. Only the four text lines change.
        Messages mess = em.find(Messages.class,
                message.getMessageNumber().intValue());

        Logger.externalLogger.debug("Modify: String 1+" + message.getMessageText1());
        Logger.externalLogger.debug("Modify: String 2+" + message.getMessageText2());
        Logger.externalLogger.debug("Modify: String 3+" + message.getMessageText3());
        Logger.externalLogger.debug("Modify: String 4+" + message.getMessageText4());

        // An unknown number fails after the texts have been logged.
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

    @Override
    @WebMethod
    @Transactional(rollbackFor = Exception.class)
    public int modifyProduct(Product product) throws Exception {
        int returnResult = 0;
        String logMessage = "Modifying product";
        Logger.externalLogger.debug(logMessage);

        try {
            // Updates the goods fields, groups and states. An unknown code fails the call.
            Goods goods = em.find(Goods.class, product.getCode());
            if (goods == null) {
                throw new Exception("Товар " + product.getCode() + " не найден");
            }
            // A null Message leaves the link as it is. A Message with a null number detaches the
            // goods, and a number links to that message, creating it with the given texts when
            // missing.
            if (product.getMessage() != null) {
                if (product.getMessage().getMessageNumber() != null) {
                    Messages mess = em.find(Messages.class,
                            product.getMessage().getMessageNumber());
                    if (mess == null) {
                        mess = new Messages();
                        mess.setMessageNumber(product.getMessage().getMessageNumber());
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
            goods.setPriceBase(product.getPriceBase());
            // WEIGHT stores type 0 and NON_WEIGHT stores type 1.
            switch (product.getWeightType()) {
                case WEIGHT:
                    goods.setType((short) 0);
                    break;
                case NON_WEIGHT:
                    goods.setType((short) 1);
                    break;
                default:
                    break;
            }
            // Iterating a copy allows removing groups from the goods inside the loop. With a null
            // group list the goods leaves every group.
            if (goods.getGoodsGroups() != null) {
                for (GoodsGroup goodsGroup : new ArrayList<GoodsGroup>(goods.getGoodsGroups())) {
                    if (product.getGroupNumbers() == null ||
                            !product.getGroupNumbers().contains(goodsGroup.getGroupNumber())) {
                        goodsGroup.getGoodses().remove(goods);
                        goods.getGoodsGroups().remove(goodsGroup);
                    }
                }
            }

            // The listed groups are then set again. An unknown group fails the change.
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

            // Selects every state of the product, including those already at status 2.
            Query query = em.createQuery("SELECT goodsState FROM " +
                    "GoodsState goodsState WHERE goodsCode = :goodsCode");
            query.setParameter("goodsCode", product.getCode());

            List<GoodsState> goodsStateList = query.getResultList();

            // A state is kept when some incoming state has the same department number and barcode.
            // Device-bound states never match, so they are withdrawn here, and
            // updateProductInDepartState then adds a new device-bound state for each listed
            // scales. Each incoming barcode must be non-null.
            for (GoodsState goodsState : goodsStateList) {
                boolean found = false;
                if (product.getProductStates() != null) {
                    for (ProductState productState : product.getProductStates()) {
                        if (goodsState.getDepart() != null &&
                                goodsState.getDepart().getDepartNumber().compareTo(
                                    (short) productState.getDepartmentNumber()) == 0 &&
                                productState.getBarCode().compareTo(goodsState.getBarCode()) == 0) {
                            found = true;
                        }
                    }
                }
                // A withdrawn state frees its bindings by clearing their target, and status 2
                // makes it a candidate for clearGoodsStates.
                if (found == false) {
                    if (goodsState.getGoodsInScales() != null) {
                        for (GoodsInScale gis : goodsState.getGoodsInScales()) {
                            gis.setGoodsState(null);
                            gis.setDatein(new Timestamp(new Date().getTime()));
                        }
                    }

                    goodsState.setStatus((short) 2);
                }
            }

            Logger.externalLogger.debug("Updating states");

            // Each incoming state either replaces the matching actual state or, when none matches,
            // is added as new.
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

    @Override
    @WebMethod
    @Transactional(rollbackFor = Exception.class)
    public int modifyProductsGroup(ProductsGroup productsGroup) throws Exception {
        int returnResult = 0;
        Logger.externalLogger.debug("Modify products group:" + productsGroup);

        try {
            // Replaces a group's goods and scales, then recomputes every device that was or now is
            // linked.
            List<Device> devicesToUpdate = new ArrayList<Device>();
            GoodsGroup goodsGroup = em.find(GoodsGroup.class, productsGroup.getNumber());
            if (goodsGroup == null) {
                throw new Exception("Группа товаров " + productsGroup.getNumber() +
                        "не найдена");
            }

            goodsGroup.setGroupName(productsGroup.getName());

            Set<Goods> goodses = new HashSet<Goods>();
            // Every code must exist, and the code list must be non-null.
            for (String code : productsGroup.getProductsCodes()) {
                Goods goods = em.find(Goods.class, code);
                if (goods == null) {
                    throw new Exception("Товар с кодом " + code + " не найден");
                }
                goodses.add(goods);
            }

            // Old devices drop the group and are queued for recomputation.
            for (Device device : goodsGroup.getDevices()) {
                device.getGoodsGroups().remove(goodsGroup);
                if (!devicesToUpdate.contains(device)) {
                    devicesToUpdate.add(device);
                }
            }

            goodsGroup.setGoodses(goodses);
            Set<Device> devices = new HashSet<Device>();
            for (Integer i : productsGroup.getScalesNumbers()) {
                // The scales list must be non-null.
                devices.add(em.find(Device.class, i.shortValue()));
            }

            goodsGroup.setDevices(devices);

            // The new devices take the group back and are queued too, each device once.
            for (Device device : goodsGroup.getDevices()) {
                device.getGoodsGroups().add(goodsGroup);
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

    @Override
    @WebMethod
    @Transactional(rollbackFor = Exception.class)
    public int modifyScales(Scales scales) throws Exception {
        int returnResult = 0;
        String logMessage = "Modify scales:" + scales;
        Logger.externalLogger.debug(logMessage);

        try {
            // The device is found by its number, and that number is written back unchanged.
            Device device = em.find(Device.class, (short) scales.getScalesNumber());
            if (device == null) {
                throw new Exception("Весы " + scales.getScalesNumber() +
                        " не найдены");
            }

            device.setAddress(scales.getAddress());
            device.setPort(scales.getPort());

            // The model must name an existing DeviceType.
            DeviceType deviceType = em.find(DeviceType.class, scales.getScalesModel());
            if (deviceType == null) {
                throw new Exception("Тип весов не найден");
            }
            device.setDeviceType(deviceType);
            device.setDeviceName(scales.getScalesName());
            device.setDeviceNumber((short) scales.getScalesNumber());
            device.setStatus((short) scales.getStatus());
            if(scales.isNotLoad()) {
                device.setDoNotLoad((short) 1);
            } else {
                device.setDoNotLoad((short) 0);
            }

            Set<Depart> departs = new HashSet<Depart>();
            Set<GoodsGroup> goodsGroups = new HashSet<GoodsGroup>();
            // A null department list is rejected, while an empty one is accepted.
            if (scales.getDepartmentNumbersList() == null){
                throw new Exception("Весы должны быть привязаны хотя бы к одному отделу");
            } else {
                // Each department must exist and gets the device added to its own set.
                for (Integer i : scales.getDepartmentNumbersList()) {
                    if (em.find(Depart.class, i.shortValue()) == null)
                        throw new Exception("Отдел " + i + " не найден");
                    departs.add(em.find(Depart.class, i.shortValue()));
                    em.find(Depart.class, i.shortValue()).getDevices().add(device);
               }
                device.setDeparts(departs);
            }
            // The device is taken out of all its current groups before the new ones are linked.
            for (GoodsGroup goodsGroup : device.getGoodsGroups()) {
                goodsGroup.getDevices().remove(device);
            }
            // A null group list leaves the device with no groups, which makes updateDevice load
            // from departments.
            if (scales.getProductsGroupsList() != null) {
                for (Integer i : scales.getProductsGroupsList()) {
                    if (em.find(GoodsGroup.class, i) == null)
                        throw new Exception("Группа " + i + " не найдена");
                    goodsGroups.add(em.find(GoodsGroup.class, i));
                    em.find(GoodsGroup.class, i).getDevices().add(device);
                }
                device.setGoodsGroups(goodsGroups);
            } else {
                device.setGoodsGroups(null);
            }

            // ScalesComponent.modifyDevice is called before the device is recomputed.
            ScalesComponent.modifyDevice(device);
            updateDevice(device);
        } catch (Exception ex) {
            Logger.externalLogger.error("Error while modifying scales, exception: ", ex);
            throw ex;
        }

        return returnResult;
    }

    @WebMethod
    @Override
    @Transactional(rollbackFor = Exception.class)
    public int removeDepartment(Department department) throws Exception, RemoteException {
        int returnResult = 0;

        // Department number 1 can't be removed, and the check runs before any lookup.
        int departmentNumber = department.getDepartmentNumber();

        Logger.externalLogger.debug("Removing department " + departmentNumber);
        if (departmentNumber == 1){
            throw new Exception("Не могу удалить первый отдел - отдел по умолчанию");
        }
        try {
            Depart depart = em.find(Depart.class, (short) departmentNumber);
            if (depart == null){
                throw new Exception("Отдел " + departmentNumber + " не найден");
            }

            if (depart.getDevices() != null) {
                // Each linked device drops the department and is recomputed at once, clearing
                // bindings to this department's states.
                for (Device device : depart.getDevices()) {
                    device.getDeparts().remove(depart);
                    updateDevice(device);
                }
            }

            // The department's states lose their department and go to status 2, and their bindings
            // lose their target. Both collections must be non-null.
            for (GoodsState gs : depart.getGoodsStates()) {
                gs.setDepart(null);
                gs.setStatus((short) 2);
                for (GoodsInScale gis : gs.getGoodsInScales()) {
                    gis.setDatein(new Timestamp(new Date().getTime()));
                    gis.setGoodsState(null);
                }
            }

            // The flush sends the delete now, so errors surface inside this call.
            em.remove(depart);
            em.flush();
        } catch (Exception ex) {
            Logger.externalLogger.error("Error while removing department, exception: ", ex);
            throw ex;
        }

        return returnResult;
    }

	@Override
	@WebMethod
	@Transactional(rollbackFor = Exception.class)
	public int removeDepartmentToScalesLink(DepartmentToScalesLink link) throws RemoteException,Exception
		{
		Logger.externalLogger.debug("Removing link from device "+link.getScalesNumber()+" to department "+link.getDepartmentNumber());
		try
			{
			// Both keys are narrowed to Short, and either one missing fails the call.
			Depart depart = em.find(Depart.class,(short) link.getDepartmentNumber());
			Device device = em.find(Device.class,(short) link.getScalesNumber());
			if(depart==null)
				throw new Exception("Отдел "+link.getDepartmentNumber()+" не найден");
			if(device==null)
				throw new Exception("Весы "+link.getScalesNumber()+" не найдены");
			// The link is removed on both sides, then the device is recomputed without the
			// department.
			depart.getDevices().remove(device);
			device.getDeparts().remove(depart);
			updateDevice(device);
			return 0;
			}
		catch(Exception ex)
			{
			Logger.externalLogger.error("Error while removing link, exception: ", ex);
			throw ex;
			}
		}
	
	@Override
	@WebMethod
	@Transactional(rollbackFor = Exception.class)
	public int removeGroupToScalesLink(GroupToScalesLink link) throws Exception
		{
		Logger.externalLogger.debug("Removing link from group "+link.getProductsGroupNumber()+" to scales "+link.getScalesNumber());
		try
			{
			// Either end missing fails the call.
			GoodsGroup goodsGroup = em.find(GoodsGroup.class,link.getProductsGroupNumber());
			Device device = em.find(Device.class,(short) link.getScalesNumber());
			if(goodsGroup==null)
				throw new Exception("Группа "+link.getProductsGroupNumber()+" не найдена");
			if(device==null)
				throw new Exception("Весы "+link.getScalesNumber()+" не найдены");
			// Without this group the device may switch back to department mode if it has no groups
			// left.
			goodsGroup.getDevices().remove(device);
			device.getGoodsGroups().remove(goodsGroup);
			updateDevice(device);
			return 0;
			}
		catch(Exception ex)
			{
			Logger.externalLogger.error("Error while removing link, exception: ", ex);
			throw ex;
			}
		}

	@Override
	@WebMethod
	@Transactional(rollbackFor = Exception.class)
	public int removeMessage(Message message) throws Exception
		{
		try
			{
			// The message number must be given.
			Messages mess = em.find(Messages.class,message.getMessageNumber().intValue());
			if(mess==null)
				throw new Exception("Сообщение не найдено");
			// The iterator's remove detaches each goods from the message while the goods itself
			// drops the link, so the message can be deleted.
			for(Iterator<Goods> it = mess.getGoodses().iterator(); it.hasNext();)
				{
				Goods goods = it.next();
				goods.setMessages(null);
				it.remove();
				}
			em.remove(mess);
			em.flush();
			return 0;
			}
		catch(Exception ex)
			{
			Logger.externalLogger.error("Error while removing message, exception: ", ex);
			throw ex;
			}
		}
	
	@Override
	@WebMethod
	@Transactional(rollbackFor = Exception.class)
	public int removeProduct(Product product) throws Exception
		{
		// Removal goes by the product code.
		removeProduct(product.getCode());
		return 0;
		}
	
	@Override
	@WebMethod
	@Transactional(rollbackFor = Exception.class)
	public int removeProduct(String code) throws Exception
		{
		Logger.externalLogger.debug("Removing product "+code);
		try
			{
			// The goods row is not deleted here. Its states go to status 2, clearGoodsStates can
			// later delete them once no device has them loaded, and then clearGoods removes the
			// empty goods.
			Goods goods = em.find(Goods.class,code);
			if(goods==null)
				throw new Exception("Товар "+code+" не найден");
			// Unloading clears every binding of every state before the states are withdrawn.
			unloadProduct(goods);
			Set<GoodsGroup> groups = goods.getGoodsGroups();
			// The goods leaves each group through the group's set.
			for(GoodsGroup group:groups)
				group.getGoodses().remove(goods);
			Set<GoodsState> goodsStates = goods.getGoodsStates();
			for(GoodsState gs:goodsStates)
				gs.setStatus((short) 2);
			return 0;
			}
		catch(Exception ex)
			{
			Logger.externalLogger.error("Error while removing product, exception: ", ex);
			throw ex;
			}
		}
	
	@Override
	@WebMethod
	@Transactional(rollbackFor = Exception.class)
	public int removeProductsGroup(ProductsGroup productsGroup) throws Exception
		{
		int number = productsGroup.getNumber();
		Logger.externalLogger.debug("Removing group "+number);
		try
			{
			// Group keys are plain ints, and an unknown group fails the call.
			GoodsGroup goodsGroup = em.find(GoodsGroup.class,number);
			if(goodsGroup==null)
				throw new Exception("Группа "+number+" не найдена");
			// Each goods drops the group.
			for(Goods g:goodsGroup.getGoodses())
 				{
				Set<GoodsGroup> groups = g.getGoodsGroups();
				groups.remove(goodsGroup);
				}
			// Each device drops the group and is recomputed at once, possibly falling back to
			// department mode.
			for(Device d:goodsGroup.getDevices())
				{
				Set<GoodsGroup> groups = d.getGoodsGroups();
				groups.remove(goodsGroup);
				updateDevice(d);
				}
			// The flush sends the delete now.
			em.remove(goodsGroup);
			em.flush();
			return 0;
			}
		catch(Exception ex)
			{
			Logger.externalLogger.error("Error while removing group, exception: ", ex);
			throw ex;
			}
		}

	@Override
	@WebMethod
	@Transactional(rollbackFor = Exception.class)
	public int removeScales(Scales scales) throws Exception
		{
		int deviceNumber = scales.getScalesNumber();
		Logger.externalLogger.debug("Deleting scales, number="+deviceNumber);
		try
			{
			// Device keys are Short, and an unknown device fails the call.
			Device device = em.find(Device.class,(short) deviceNumber);
			if(device==null)
				throw new Exception("Весы "+deviceNumber+" не найдены");
			// Groups and departments drop the device before it is deleted.
			for(GoodsGroup gg:device.getGoodsGroups())      
				gg.getDevices().remove(device);
			for(Depart d:device.getDeparts())
				d.getDevices().remove(device);
			// ScalesComponent.removeDevice is called before the row is removed.
			ScalesComponent.removeDevice(device);
			em.remove(device);
			em.flush();
			return 0;
			}
		catch(Exception ex)
			{
			Logger.externalLogger.error("Error while deleting scales, exception: ", ex);
			throw ex;
			}
		}
	
	@Transactional(rollbackFor = Exception.class)
	private GoodsState selectGoodsState(Goods goods, Device device)
		{
		// The query matches states whose department is linked to the device. The device must have
		// at least one department for the IN list to be complete.
		String strQuery = "SELECT goodsState FROM GoodsState goodsState WHERE ";
		strQuery += "goodsState.depart.departNumber IN (";
		for(Depart depart:device.getDeparts())
			strQuery += depart.getDepartNumber()+", ";
		strQuery = strQuery.substring(0, strQuery.length()-2);
		strQuery += ")";
		Query query = em.createQuery(strQuery);
		List<GoodsState> goodsStateList = query.getResultList();  
		if(goodsStateList==null || goodsStateList.isEmpty())
			{
			return null;
			}
		// Picks the cheapest matching state, and ties keep the first. With prices 120, 95 and 95
		// the first state priced 95 is returned.
		int minPrice = Integer.MAX_VALUE;
		Long minPriceStateId = 0L;
		for(GoodsState goodsState:goodsStateList)
			{
			if(goodsState.getPrice()<minPrice)
				{
				minPriceStateId = goodsState.getStateId();
				minPrice = goodsState.getPrice();
				}
			}
		// The state is found again by id. The id stays 0 when no price was below
		// Integer.MAX_VALUE.
		GoodsState res = em.find(GoodsState.class,minPriceStateId);
		Logger.externalLogger.debug("minPriceStateId="+minPriceStateId+", minPrice="+minPrice);
		return res;
		}

	public void start()
		{	
		}

	public void stop()
		{
		}
	
	@Override
	@WebMethod
	@Transactional(rollbackFor = Exception.class)
	public String test() throws Exception
		{
		// Deletes every binding, flushing after each one, then logs whatever the query still
		// returns and answers with a fixed string.
		Query query = em.createQuery("SELECT goodsInScale FROM GoodsInScale goodsInScale");
		List<GoodsInScale> goodsInScaleList = query.getResultList();               
		for(GoodsInScale gis:goodsInScaleList)
			{
			em.remove(gis);
			em.flush();
			}
		query = em.createQuery("SELECT goodsInScale FROM GoodsInScale goodsInScale");
		goodsInScaleList = query.getResultList();               
		for(GoodsInScale gis:goodsInScaleList)
			Logger.externalLogger.debug("DeviceNumber ="+gis.getId().getDeviceNumber()+" Plu="+gis.getId().getPlu());
		return "HELLO!";
		}
	
	@Transactional(rollbackFor = Exception.class)
	private int unloadProduct(Goods goods)
		{
		// Unloads each state of the goods.
		Set<GoodsState> goodsStates = goods.getGoodsStates();
		for(GoodsState gs:goodsStates)
			unloadProduct(gs);
		return 0;
		}
	
	@Transactional(rollbackFor = Exception.class)
	private int unloadProduct(GoodsState gs)
		{
		Logger.externalLogger.debug("Unloading goods state "+gs.getStateId());
		// The refresh loads the state's current bindings from the database before they are
		// cleared.
		em.refresh(gs);
		Set<GoodsInScale> goodsInScales = gs.getGoodsInScales();
		// Each binding loses its target and gets a new datein, and the iterator removes it from
		// the state's set. Each change is flushed and the binding reloaded.
		for(Iterator<GoodsInScale> it = goodsInScales.iterator(); it.hasNext();)
			{
			GoodsInScale gis = it.next();
			Logger.externalLogger.debug("Found plu "+gis.getId().getPlu());
			gis.setGoodsState(null);
			gis.setDatein(new Timestamp(new Date().getTime()));
			it.remove();
			em.flush();
			em.refresh(gis);
			}
		// The state itself goes to status 2 and is flushed and reloaded.
		gs.setStatus((short) 2);
		em.flush();
		em.refresh(gs);
		return 0;
		}
	
	@Transactional(rollbackFor = Exception.class)
	private int updateDevice(Device device) throws Exception
		{
		// Devices with any group load in group mode and ignore their departments. A null or empty
		// groups collection selects department mode.
		if(device.getGoodsGroups()==null || device.getGoodsGroups().isEmpty())
			return updateDeviceWithDeparts(device);
		else
			return updateDeviceWithGroups(device);
		}
	
	@Transactional(rollbackFor = Exception.class)
	private int updateDeviceWithDeparts(Device device) throws Exception
		{
		// The target set is the actual states of all linked departments plus the actual states
		// bound directly to the device, each once.
		List<GoodsState> goodsStatesMustBeLoaded = new ArrayList<GoodsState>();
		Logger.externalLogger.debug("Update device with departs, DeviceNumber ="+device.getDeviceNumber());
		if(device.getDeparts()!=null)
			for(Depart depart:device.getDeparts())
				if(depart.getGoodsStates()!=null)
					for(GoodsState goodsState:depart.getGoodsStates())
						if(!goodsStatesMustBeLoaded.contains(goodsState))
							if(goodsState.getStatus()==1)
								goodsStatesMustBeLoaded.add(goodsState);
		if(device.getGoodsStates()!=null)
			for(GoodsState goodsState:device.getGoodsStates())
				if(!goodsStatesMustBeLoaded.contains(goodsState))
					if(goodsState.getStatus()==1)
						goodsStatesMustBeLoaded.add(goodsState);
		// we have to check goodsInScales - unload not ordered products
		if(device.getGoodsInScales()!=null)
			for(GoodsInScale gis:device.getGoodsInScales())
				if(gis.getGoodsState()!=null)
					{
					// Bindings are compared by state id. A binding whose target is not in the set
					// loses it and gets a new datein.
					boolean flag = false;
					for(GoodsState goodsState:goodsStatesMustBeLoaded)
						{
						if(goodsState.getStateId().compareTo(gis.getGoodsState().getStateId())==0)
							{
							flag = true;
							break;
							}
						}
					if(!flag)
						{
						Logger.externalLogger.debug("GoodsState "+gis.getGoodsState().getStateId()+" must not be loaded, removing");
						gis.getGoodsState().getGoodsInScales().remove(gis);
						gis.setGoodsState(null);
						gis.setDatein(new Timestamp(new Date().getTime()));
						}
					}
		// Each target is then loaded, and loadProductToDevice skips those already bound to this
		// device.
		for(GoodsState goodsState:goodsStatesMustBeLoaded)
			loadProductToDevice(goodsState,device);
		return 0;
		}
	
	/**
	 * Returns Short.MAX_VALUE when no actual state of the goods has a depart, so then no state
	 * matches the minimum and the goods is not loaded.
	 */
	private Short getMinDepartNumber(Goods goods)
		{
		// Goods with actual states in departments 4 and 2 give 2.
		Short minDepartNumber = Short.MAX_VALUE;
		for(GoodsState goodsState:goods.getGoodsStates())
			if(goodsState.getStatus()==1 && goodsState.getDepart()!=null && goodsState.getDepart().getDepartNumber()<minDepartNumber)
				minDepartNumber = goodsState.getDepart().getDepartNumber();
		return minDepartNumber;
		}
	
	/**
	 * Loads each goods of the device's groups once, using only its actual (status 1) states in the
	 * lowest-numbered depart. Several such states in that depart are all loaded.
	 */
	@Transactional(rollbackFor = Exception.class)
	private int updateDeviceWithGroups(Device device) throws Exception
		{
		// Every goods of every linked group is listed once.
		List<Goods> goodsMustBeLoaded = new ArrayList<Goods>();
		Logger.externalLogger.debug("Update device with groups, DeviceNumber =" + device.getDeviceNumber());
		if(device.getGoodsGroups()!=null)
			for(GoodsGroup goodsGroup:device.getGoodsGroups())
				if(goodsGroup.getGoodses()!=null)
					for(Goods goods : goodsGroup.getGoodses())
						if(!goodsMustBeLoaded.contains(goods))
							goodsMustBeLoaded.add(goods);
		//Здесь мы формируем список товаров, каждый из которых будет присутствовать на весах в единственном экземпляре
		List<GoodsState> goodsStatesMustBeLoaded = new ArrayList<GoodsState>();
		//Из этого списка мы выбираем такие заскладовки, чтобы у них был минимальный номер отдела
		for(Goods goods:goodsMustBeLoaded)
			if(goods.getGoodsStates()!=null)
				{
				// Only states in the lowest department are kept, so the same goods in departments
				// 2 and 4 is loaded with its department 2 state. That department need not be
				// linked to the device.
				Short minDepartNumber = getMinDepartNumber(goods);
				for(GoodsState goodsState:goods.getGoodsStates())
					if( (goodsState.getStatus()==1) && (goodsState.getDepart()!=null) &&
						(goodsState.getDepart().getDepartNumber().compareTo(minDepartNumber)==0) )
						goodsStatesMustBeLoaded.add(goodsState);
				}
		// we have to check goodsInScales - unload not ordered products
		if(device.getGoodsInScales()!=null)
			for(GoodsInScale gis:device.getGoodsInScales())
				if(gis.getGoodsState()!=null)
					{
					// As in department mode, bindings whose target is not wanted lose it.
					boolean flag = false;
					for(GoodsState goodsState:goodsStatesMustBeLoaded)
						{
						if(goodsState.getStateId().compareTo(gis.getGoodsState().getStateId())==0)
							{
							flag = true;
							break;
							}
						}
					if(!flag)
						{
						Logger.externalLogger.debug("Unloading goods state "+gis.getGoodsState().getStateId());
						gis.setDatein(new Timestamp(new Date().getTime()));
						gis.getGoodsState().getGoodsInScales().remove(gis);
						gis.setGoodsState(null);
						}
					}
		// The wanted states are loaded, and bindings already present are left alone.
		for(GoodsState goodsState:goodsStatesMustBeLoaded)
			loadProductToDevice(goodsState,device);
		return 0;
		}
	
	@Transactional(rollbackFor = Exception.class)
	private int updateProductInDepartState( String code, ProductState productState ) throws Exception
		{
		// Replaces the matching actual state with a new one holding the incoming values, or adds a
		// new state when none matches.
		Logger.externalLogger.debug("Updating states start");
		// Either a department or a scales number is required, and so is a barcode.
		if(	(productState.getDepartmentNumber()==0)&&
			(productState.getScalesNumber()==0)
		  )
			throw new Exception("Товар "+code+" не привязан ни к отделу, ни к весам");
		if(productState.getBarCode()==null)
			throw new Exception("Пустой штрихкод у товара "+code);
		String strQuery = null;
		// Matches on code, barcode and actual status, plus the department when one is given,
		// otherwise the device. The number is placed into the text and the strings are bound.
		if(productState.getDepartmentNumber()!=0)
			strQuery =
				"SELECT goodsState FROM GoodsState goodsState WHERE " +
				"goodsState.goods.code = :code"+
				" AND goodsState.depart.departNumber = "+productState.getDepartmentNumber()+
				" AND goodsState.barCode = :barCode"+
				" AND goodsState.status = 1";
		else
			strQuery =
				"SELECT goodsState FROM GoodsState goodsState WHERE " +
				"goodsState.goods.code = :code"+
				" AND goodsState.device.deviceNumber = "+productState.getScalesNumber()+
				" AND goodsState.barCode = :barCode"+
				" AND goodsState.status = 1";
		Query query = em.createQuery(strQuery);
		query.setParameter("code", code);
		query.setParameter("barCode", String.valueOf(productState.getBarCode()));
		GoodsState actualState = null;
		try
			{
			// No match adds a new state. More than one match throws NonUniqueResultException,
			// which is not caught here.
			actualState = (GoodsState) query.getSingleResult();  
			}
		catch(NoResultException ex)
			{
			Logger.externalLogger.debug("Actual state not found, exception");
			addNewProductInDepartState(code, productState);
			return 0;
			}
		if(actualState==null)
			{
			Logger.externalLogger.debug("Actual state not found, null");
			addNewProductInDepartState(code, productState);
			return 0;
			}
		Logger.externalLogger.debug("Actual state found");
		// The new state is always created, even when the values equal the old ones.
		GoodsState newActualState = new GoodsState();
		newActualState.setAddPrice1( productState.getAddPrice1() );
		newActualState.setAddPrice2( productState.getAddPrice2() );
		newActualState.setAddPrice3( productState.getAddPrice3() );
		newActualState.setBarCode( productState.getBarCode() );
		newActualState.setDatein( new Timestamp( new Date().getTime() ) );
		Logger.externalLogger.debug("PLU="+productState.getPlu());
		newActualState.setPlu( productState.getPlu() );
		
		// Depart and device are exclusive: with both numbers non-zero the query above searches by
		// depart, and the new state gets that depart.
		if(productState.getDepartmentNumber()!=0)
			{
			Depart depart = em.find(Depart.class,(short) productState.getDepartmentNumber());
			if(depart==null)
				throw new Exception("Отдел "+productState.getDepartmentNumber()+" не найден");
			newActualState.setDepart(depart);
			}
		else
			newActualState.setDepart( null );
		// A device is set only when no department is given.
		if(productState.getScalesNumber()!=0 && productState.getDepartmentNumber()==0)
			{
			Device device = em.find(Device.class,(short) productState.getScalesNumber());
			if(device==null)
				throw new Exception("Весы "+productState.getScalesNumber()+" не найдены");
			newActualState.setDevice(device);
			}
		else
			newActualState.setDevice( null );
		Goods goods = em.find(Goods.class,code);
		if(goods==null)
			throw new Exception("Товар "+code+" не найден");
		newActualState.setGoods(goods);
		newActualState.setGoodsInScales( null );
		newActualState.setPrice( productState.getPrice() );
		newActualState.setStatus( (short) 1 );
		newActualState.setValidity((short) productState.getExpiration() );
		
		// The new state is persisted, then added to its owner's set.
		em.persist(newActualState);
		
		if(newActualState.getDepart()!=null)
			{
			if(newActualState.getDepart().getGoodsStates()==null)
				newActualState.getDepart().setGoodsStates(new HashSet<GoodsState>());
			newActualState.getDepart().getGoodsStates().add(newActualState);
			}
		if(newActualState.getDevice()!=null)
			{
			if(newActualState.getDevice().getGoodsStates()==null)
				newActualState.getDevice().setGoodsStates(new HashSet<GoodsState>());
			newActualState.getDevice().getGoodsStates().add(newActualState);
			}
		
		Logger.externalLogger.debug("Created new actual state");

		// The old state's bindings move to the new state with a new datein, so the devices get the
		// new values. Their currentStateId still names the old state until the device confirms.
		if(actualState.getGoodsInScales()!=null)
			for(GoodsInScale gis:actualState.getGoodsInScales())
				{
				gis.setGoodsState(newActualState);
				gis.setDatein(new Timestamp( new Date().getTime() ) );
				}
		
		// The old state goes to status 2, and clearGoodsStates can delete it once no binding has
		// it as current.
		actualState.setStatus((short) 2);
		Logger.externalLogger.debug("Removed old actual state");

		return 0;
		}

    @Override
    @Transactional(rollbackFor = Exception.class)
    public List<ImportSettings> getImportSettingsList() throws Exception, RemoteException {
        List<ImportSettings> importSettingsList = new ArrayList<ImportSettings>();
        Logger.externalLogger.debug("Getting ImportSettings list");
        try {
            // Converts every import configuration with its field mnemonics.
            Query query = em.createQuery("SELECT ie From ImportEntity ie");
            List<ImportEntity> ieList = query.getResultList();
            for (ImportEntity importEntity : ieList) {
                ImportSettings is = new ImportSettings();
                is.setNumber(importEntity.getId());
                is.setImportFilesFolder(importEntity.getSearchDir());
                is.setProcessedFilesFolder(importEntity.getSuccessDir());
                is.setProtocolFolder(importEntity.getErrorDir());
                is.setFilesMask(importEntity.getFileMask());
                is.setName(importEntity.getName());
                is.setFilesMask(importEntity.getFileMask());
                is.setTopColon(importEntity.getTopColon());
                is.setBottomColon(importEntity.getBottomColon());
                is.setDelimeter(importEntity.getDelimeter());
                // The stored encoding string is mapped back through Encoding.findType.
                is.setEncoding(ImportSettings.Encoding.findType(importEntity.getEncoding()));
                is.setFormat(importEntity.getFormat());
                List<MnemonicField> listMnemonics = new ArrayList<MnemonicField>();
                // Each mnemonic takes its name and number from its composite id.
                for (MnemonicEntity mnemonic : importEntity.getMnemonics()) {
                    MnemonicField me = new MnemonicField();
                    me.setMnemonic(mnemonic.getId().getMnemonic());
                    me.setConformity(mnemonic.getConformity());
                    me.setFormat(mnemonic.getFormat());
                    me.setLength(mnemonic.getLength());
                    me.setName(mnemonic.getName());
                    me.setNumber(mnemonic.getId().getNumber());
                    me.setOffset(mnemonic.getOffset());
                    listMnemonics.add(me);
                }
                is.setMnemonicFieldList(listMnemonics);
                importSettingsList.add(is);
            }
        } catch (Exception ex) {
            Logger.externalLogger.error("EXCEPTION\n Message: ", ex);
            throw ex;
        }
        Logger.externalLogger.debug("ImportSettings: \n" + importSettingsList.toString());
        return importSettingsList;
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public int modifyImportSettings(List<ImportSettings> importSettingsList) throws RemoteException, Exception {
        Logger.externalLogger.debug("Modifying ImportSettings list");
        try {
            // Replaces every import configuration: all rows are deleted and flushed before the new
            // ones are inserted.
            Query query = em.createQuery("SELECT ie From ImportEntity ie");
            List<ImportEntity> ie = query.getResultList();
            for (ImportEntity importEntity : ie) {
                em.remove(importEntity);
                em.flush();
            }
            em.flush();
            // clear detaches every entity in the context, so the new rows with reused ids don't
            // collide with the removed instances.
            em.clear();
            for (ImportSettings is : importSettingsList) {
                ImportEntity importEntity = new ImportEntity();
                // The id comes from the incoming number, and useSubDir is always written as false.
                importEntity.setId(is.getNumber());
                importEntity.setName(is.getName());
                importEntity.setUseSubDir(false);
                importEntity.setSearchDir(is.getImportFilesFolder());
                importEntity.setSuccessDir(is.getProcessedFilesFolder());
                importEntity.setErrorDir(is.getProtocolFolder());
                importEntity.setFileMask(is.getFilesMask());
                importEntity.setTopColon(is.getTopColon());
                importEntity.setBottomColon(is.getBottomColon());
                importEntity.setDelimeter(is.getDelimeter());
                importEntity.setEncoding(is.getEncoding().toString());
                importEntity.setFormat(is.getFormat());
                em.persist(importEntity);
                List<MnemonicEntity> listMnemonics = new ArrayList<MnemonicEntity>();
                for (MnemonicField mnemonic : is.getMnemonicFieldList()) {
                    MnemonicEntity me = new MnemonicEntity();
                    // A mnemonic's key combines the configuration id, the mnemonic and its number.
                    MnemonicEntityId mId = new MnemonicEntityId(importEntity.getId(), mnemonic.getMnemonic(), mnemonic.getNumber());
                    System.out.println("importEntity.getId() = " + importEntity.getId() + "\n" +
                            "mnemonic.getMnemonic() = " + mnemonic.getMnemonic() + "\n" +
                            "mnemonic.getNumber() = " + mnemonic.getNumber() + "\n");
                    me.setId(mId);
                    me.setConformity(mnemonic.getConformity());
                    me.setFormat(mnemonic.getFormat());
                    me.setImportEntity(importEntity);
                    me.setLength(mnemonic.getLength());
                    me.setName(mnemonic.getName());
                    me.setOffset(mnemonic.getOffset());
                    em.persist(me);
                    listMnemonics.add(me);
                }
                importEntity.setMnemonics(listMnemonics);
            }
            // The configurations are re-read rather than reusing the new objects, so the thread
            // gets the same rows the query returns.
            query = em.createQuery("SELECT ie From ImportEntity ie");
            ie = query.getResultList();
            // The import thread object is built inside the transaction but only started after
            // commit. On rollback afterCommit is not called and the old thread keeps running.
            final StarterFileImport starterFileImport = new StarterFileImport(ie);
            // restart the file import thread with the new configuration once it is committed; the
            // old thread is waited for, so the two never run together
            TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronization() {
                @Override
                public void afterCommit() {
                    try {
                        if (ScalesComponent.starterFileImport != null) {
                            ScalesComponent.starterFileImport.interrupt();
                            ScalesComponent.starterFileImport.join();
                        }
                    } catch (InterruptedException e) {
                        // After an interrupted wait the flag is restored, and the new thread is
                        // still started.
                        Thread.currentThread().interrupt();
                    }
                    ScalesComponent.starterFileImport = starterFileImport;
                    ScalesComponent.starterFileImport.start();
                }
            });
        } catch (Exception ex) {
            Logger.externalLogger.error("EXCEPTION\n", ex);
            throw ex;
        }
        return 0;
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    @WebMethod
    public boolean existsMessage(Message message) {
        // The message number must be given, since em.find rejects a null key.
        if (em.find(Messages.class, message.getMessageNumber()) != null) {
            return true;
        }
        return false;
    }

    @Transactional(rollbackFor = Exception.class)
    public boolean existsProduct(Product product) {
        Logger.externalLogger.debug(">> exists product");
        // True when goods with this code exist.
        Goods goods = em.find(Goods.class, product.getCode());
        Logger.externalLogger.debug("<< exists product");
        if (goods != null) return true;
        return false;
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    @WebMethod
    public int importProduct(Product product) throws Exception {
        Logger.externalLogger.debug(" >> import start");
        // Required prefixes are used to generate barcodes, and all prefixes are used to decide the
        // weight type.
        Query query = em.createQuery("SELECT prefix FROM Prefix prefix WHERE prefix.required = 1");
        List<Prefix> requiredPrefixes = query.getResultList();

        query = em.createQuery("SELECT prefix FROM Prefix prefix");
        List<Prefix> prefixes = query.getResultList();
        List<ProductState> productStatesList = new ArrayList<ProductState>();
        try {
            for (ProductState ps : product.getProductStates()) {
                Logger.externalLogger.debug(" >> price = " + ps.getPrice());
                // A state with a scales number loses its department, so it becomes device-bound.
                if (ps.getScalesNumber() != 0) {
                    ps.setDepartmentNumber(0);
                }
                if (ps.getBarCode() != null && !"".equals(ps.getBarCode())) {
                    // A barcode needs at least three characters, enough for the two-digit prefix
                    // used by generatePlu and below.
                    if (ps.getBarCode().length() < 3) {
                        throw new Exception("Штрихкод " + ps.getBarCode() + " слишком короткий");
                    }
                    ProductState productState = new ProductState();
                    productState.setAddPrice1(ps.getAddPrice1());
                    productState.setAddPrice2(ps.getAddPrice2());
                    productState.setAddPrice3(ps.getAddPrice3());
                    productState.setBarCode(ps.getBarCode());
                    productState.setDepartmentNumber(ps.getDepartmentNumber());
                    productState.setExpiration(ps.getExpiration());
                    productState.setPlu(ps.getPlu());
                    productState.setPrice(ps.getPrice());
                    productState.setScalesNumber(ps.getScalesNumber());

                    // the product is weighted when the first two barcode digits match a known prefix
                    if (product.getWeightType() == null) {
                        Logger.externalLogger.debug("Weight type");
                        product.setWeightType(WeightType.NON_WEIGHT);
                        // The first two characters must be digits, or parsing fails the import.
                        // The type is decided once, from the first state that has a barcode.
                        int intPrefix = Integer.parseInt(ps.getBarCode().substring(0, 2));
                        Logger.externalLogger.debug("Import: Checking if product is weight, prefix = " + intPrefix);
                        for (Prefix prefix : prefixes) {
                            Logger.externalLogger.debug("Import: Checking prefix " + prefix.getPrefix());
                            if (prefix.getPrefix() == intPrefix) {
                                Logger.externalLogger.debug("Weight product");
                                product.setWeightType(WeightType.WEIGHT);
                            }
                        }
                    }
                    Logger.externalLogger.debug("Weight type=" + product.getWeightType());
                    productStatesList.add(productState);
                } else if (requiredPrefixes != null && !requiredPrefixes.isEmpty()) {
                    // no barcode given: generate one for every required prefix
                    for (Prefix prefix : requiredPrefixes) {
                        ProductState productState = new ProductState();
                        productState.setAddPrice1(ps.getAddPrice1());
                        productState.setAddPrice2(ps.getAddPrice2());
                        productState.setAddPrice3(ps.getAddPrice3());
                        productState.setBarCode(generateBarcode(prefix.getPrefix(), product.getCode()));
                        productState.setDepartmentNumber(ps.getDepartmentNumber());
                        productState.setExpiration(ps.getExpiration());
                        productState.setPlu(ps.getPlu());
                        productState.setPrice(ps.getPrice());
                        productState.setScalesNumber(ps.getScalesNumber());
                        productStatesList.add(productState);
                    }
                    product.setWeightType(WeightType.WEIGHT);
                } else {
                    // A state with no barcode fails the import when no prefix is required.
                    throw new Exception("Штрихкод пуст и нет префиксов для генерации штрихкода");
                }
            }
            // The generated and copied states replace the incoming list.
            product.setProductStates(productStatesList);

            // New goods go through addProduct in this same transaction. Existing goods update
            // name, base price and type, and each state goes through updateProductInDepartState.
            // Groups and message are not touched.
            Goods goods = em.find(Goods.class, product.getCode());
            if (product.getName() == null) {
                product.setName("");
            }
            if (goods == null) {
                addProduct(product);
            } else {
                goods.setGoodsName(product.getName());
                goods.setPriceBase(product.getPriceBase());
                // In the goods type, 0 means weighted and 1 means non-weighted. This mapping is
                // the reverse of the enum order. Without a weight type the stored one stays.
                if (product.getWeightType() != null) switch (product.getWeightType()) {
                    case WEIGHT:
                        goods.setType((short) 0);
                        break;
                    case NON_WEIGHT:
                        goods.setType((short) 1);
                        break;
                }
                em.merge(goods);
                for (ProductState productState : product.getProductStates()) {
                    updateProductInDepartState(goods.getCode(), productState);
                }
            }
        } catch (Exception ex) {
            Logger.externalLogger.error("EXCEPTION", ex);
            throw ex;
        }
        Logger.externalLogger.debug(" << import end");
        return 0;
    }




    @Override
    @Transactional(rollbackFor = Exception.class)
    @WebMethod
    public int setMainSettings(MainSettings settings) throws Exception {
        Logger.externalLogger.debug("Updating settings to:\n " + settings);
        try {
            // Overwrites the settings row with id 1 through merge. Fields not set here are written
            // from a fresh Settings object.
            Settings s = new Settings();
            s.setId(1);
            // AUTOMATIC is stored as 0, MANUAL as 1 and SCHEDULED as 2. The load dates of existing
            // bindings are moved to match before the settings are saved.
            switch (settings.getLoadingMode()) {
                case AUTOMATIC:
                    s.setLoadingMode(0);
                    setAutomaticDates();
                    break;
                case SCHEDULED:
                    s.setLoadingMode(2);
                    setAutomaticDates();
                    break;
                case MANUAL:
                    s.setLoadingMode(1);
                    setManualDates();
                    break;
                default:
                    s.setLoadingMode(0);
            }
            // This flag picks between the free-slot and barcode-based PLU allocation in
            // generatePlu.
            if (settings.isPluAsProductCode())
                s.setPluAsLoadCode(1);
            else
                s.setPluAsLoadCode(0);
            em.merge(s);

            // The prefix table is replaced whole: every row is removed, then the incoming ones are
            // persisted.
            Query query = em.createQuery("SELECT prefix FROM Prefix prefix");
            List<Prefix> prefixes = query.getResultList();
            for (Prefix prefix : prefixes) {
                em.remove(prefix);
            }

            for (PrefixSettings prefixSettings : settings.getPrefixSettings()) {
                Prefix prefix = new Prefix();
                prefix.setPrefix(prefixSettings.getPrefix());
                prefix.setOffset(prefixSettings.getOffset());
                prefix.setBarcodeLength(prefixSettings.getBarcodeLength());
                if (prefixSettings.isRequired())
                    prefix.setRequired(1);
                else
                    prefix.setRequired(0);
                em.persist(prefix);
            }
            // The flush sends the settings and prefix changes now, so errors surface inside this
            // call.
            em.flush();
        } catch (Exception ex) {
            Logger.externalLogger.error("Error while updating settings, exception: ", ex);
            throw ex;
        }
        return 0;
    }

    // manual mode: push the load date of all goods far into the future
    private void setManualDates() {
        // Each binding gets January 1 of year 3000, with the current time of day kept by
        // GregorianCalendar.set.
        Query query = em.createQuery("SELECT goodsInScale FROM GoodsInScale goodsInScale");
        List<GoodsInScale> goodsInScales = query.getResultList();
        for (GoodsInScale goodsInScale : goodsInScales) {
            GregorianCalendar c = new GregorianCalendar();
            c.set(3000, 0, 1);
            goodsInScale.setDateToLoad(new Timestamp(c.getTime().getTime()));
            em.merge(goodsInScale);
        }
        em.flush();
    }

    // automatic mode: set the load date of all goods into the past
    private void setAutomaticDates() {
        // Each binding gets January 1, 1980, with the current time of day kept.
        Query query = em.createQuery("SELECT goodsInScale FROM GoodsInScale goodsInScale");
        List<GoodsInScale> goodsInScales = query.getResultList();
        for (GoodsInScale goodsInScale : goodsInScales) {
            GregorianCalendar c = new GregorianCalendar();
            c.set(1980, 0, 1);
            goodsInScale.setDateToLoad(new Timestamp(c.getTime().getTime()));
            em.merge(goodsInScale);
        }
        em.flush();
    }


    @Override
    @Transactional(rollbackFor = Exception.class)
    @WebMethod
    public MainSettings getMainSettings() throws Exception {
        MainSettings settings = new MainSettings();
        try {
            List<PrefixSettings> prefixesSettings = new ArrayList<PrefixSettings>();
            //get settings
            Settings s = em.find(Settings.class, 1);
            if (s != null) {
                // The mapping is the reverse of setMainSettings, and unknown values read as
                // AUTOMATIC.
                switch (s.getLoadingMode()) {
                    case 0:
                        settings.setLoadingMode(DevicesLoadTypes.AUTOMATIC);
                        break;
                    case 1:
                        settings.setLoadingMode(DevicesLoadTypes.MANUAL);
                        break;
                    case 2:
                        settings.setLoadingMode(DevicesLoadTypes.SCHEDULED);
                        break;
                    default:
                        settings.setLoadingMode(DevicesLoadTypes.AUTOMATIC);
                }
                settings.setPluAsProductCode(s.getPluAsLoadCode() != 0);
            }

            //get prefixes
            Query query = em.createQuery("SELECT prefix FROM Prefix prefix");
            List<Prefix> prefixes = query.getResultList();
            for (Prefix prefix : prefixes) {
                PrefixSettings prefixSettings = new PrefixSettings();
                prefixSettings.setOffset(prefix.getOffset());
                prefixSettings.setPrefix(prefix.getPrefix());
                prefixSettings.setBarcodeLength(prefix.getBarcodeLength());
                prefixSettings.setRequired(prefix.getRequired() != 0);
                prefixesSettings.add(prefixSettings);
            }

            settings.setPrefixSettings(prefixesSettings);
        } catch (Exception ex) {
            Logger.externalLogger.error("Error while gettings settings, exception: ", ex);
            throw ex;
        }
        // The settings are logged just before they are returned.
        Logger.externalLogger.debug(settings);
        return settings;
    }
}
