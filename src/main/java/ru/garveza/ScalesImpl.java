package ru.garveza;

import java.rmi.RemoteException;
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

import ru.garveza.Devices.PLU;
import ru.garveza.JPAEntities.Depart;
import ru.garveza.JPAEntities.Device;
import ru.garveza.JPAEntities.Goods;
import ru.garveza.JPAEntities.GoodsGroup;
import ru.garveza.JPAEntities.GoodsInScale;
import ru.garveza.JPAEntities.GoodsInScaleId;
import ru.garveza.JPAEntities.GoodsState;
import ru.garveza.JPAEntities.Messages;
import ru.garveza.remote.IScalesComponent;

@SOAPBinding(style=SOAPBinding.Style.RPC)
public class ScalesImpl implements IScalesComponent
{
	private static final long serialVersionUID = -500738790000303646L;

    @PersistenceContext
    private EntityManager em;
	
    /** {@inheritDoc} */
    @Override
    @WebMethod
    @Transactional(rollbackFor = Exception.class)
	public void clearGoodsInScale()
	{
		Query query;
		query = em.createQuery("SELECT goodsInScale FROM GoodsInScale goodsInScale " +
				" WHERE goodsInScale.currentStateId = 0");

		@SuppressWarnings("unchecked")
		List<GoodsInScale> goodsInScaleList = query.getResultList();

		for (GoodsInScale goodsInScale:goodsInScaleList)
		{
			// The state is re-read from the database before the check, so a row that gained a
			// non-zero state after the query is not removed.
			em.refresh(goodsInScale);
			// A row is removed when its state is missing or has id 0. A failed remove is only
			// logged and the loop carries on.
			if (goodsInScale.getGoodsState()==null || goodsInScale.getGoodsState().getStateId()==0)
				try { em.remove(goodsInScale); }
				catch (Exception ex)
				{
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
		List<ScalesJob> scalesJobsList = new ArrayList<ScalesJob>();
		Device device = em.find(Device.class, new Integer(number).shortValue());
		if (device==null)
			throw new Exception("Весы " + number + " не найдены");
		// Refreshing reloads the device's job set from the database, so the returned list reflects
		// rows written outside this persistence context.
		em.refresh(device);
		if (device.getGoodsInScales()!=null)
		{
			// Returns one job per row linked to the device; a device with no linked set yields an
			// empty list, not an error.
			for (GoodsInScale gis:device.getGoodsInScales())
			{
				ScalesJob scalesJob = new ScalesJob();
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
			return scalesJobsList;
		}
		else
			return scalesJobsList;
	}
	
	
	/**
	 * Поиск товара по номеру PLU
	 * @param PLUNumber номер PLU
	 * @return товар
	 */
	@Override
	@WebMethod
    @Transactional(rollbackFor = Exception.class)
	public PLU fillPlu(Short deviceNumber, Integer PLUNumber) throws Exception
	{
			GoodsInScale goodsInScale = em.find(GoodsInScale.class, new GoodsInScaleId(deviceNumber, PLUNumber));
			if (goodsInScale==null)
				throw new Exception("Ошибка при создании PLU " + PLUNumber);
			// Every field is read through the row's goods state and its goods, so the row must
			// have both, and the state must have a validity value.
			PLU plu = new PLU();
			plu.addPrice1 = goodsInScale.getGoodsState().getAddPrice1();
			plu.addPrice2 = goodsInScale.getGoodsState().getAddPrice2();
			plu.addPrice3 = goodsInScale.getGoodsState().getAddPrice3();
			plu.barcode = goodsInScale.getGoodsState().getBarCode();
			// The validity is narrowed to short, so the value is taken modulo 2^16.
			plu.expired = goodsInScale.getGoodsState().getValidity().shortValue();
			plu.number = goodsInScale.getId().getPlu();
			plu.price = goodsInScale.getGoodsState().getPrice();
			plu.productCode = goodsInScale.getGoodsState().getGoods().getCode();
			plu.productName = goodsInScale.getGoodsState().getGoods().getGoodsName();
			// The department is always sent as 1, whatever department the state belongs to.
			plu.department = 1;
			// Only goods type 0 is sold by weight; any other type value is sent as piece goods.
			if (goodsInScale.getGoodsState().getGoods().getType() == 0)
				plu.type = PLU.WeightType.WEIGHT;
			else
				plu.type = PLU.WeightType.NON_WEIGHT;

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
		// An unknown device number is ignored silently, unlike the jobs and PLU methods, which
		// throw.
		Device device = em.find(Device.class, new Integer(number).shortValue());
		if (device != null)
		{
			device.setStatus(new Integer(status).shortValue());
			em.merge(device);
		}
	}
	
	
	/**
	 * Установка признака того, что задание на PLU  для весов на запись очищено 
	 * @param deviceNumber номер устройства по его расположению
	 * @param PLU номер PLU
	 */
	@Override
	@WebMethod
    @Transactional(rollbackFor = Exception.class)
	public void goodsInScales_setCleared(Short deviceNumber, Integer PLU) throws Exception
	{
		GoodsInScale goodsInScale = em.find(GoodsInScale.class, new GoodsInScaleId(deviceNumber, PLU));
		if (goodsInScale==null)
			throw new Exception("Ошибка при установке статуса");
		// State id 0 marks the job as cleared; clearGoodsInScale later removes such rows once
		// their goods state is also missing or 0.
		goodsInScale.setCurrentStateId(new Long(0));
		goodsInScale.setDatein(new java.sql.Timestamp((new Date()).getTime()));
		em.merge(goodsInScale);
	}

	/**
	 * Удаление признака того, что задание на PLU  для весов на запись очищено 
	 * @param deviceNumber номер устройства по его расположению
	 * @param PLU номер PLU
	 */
	@Override
	@WebMethod
    @Transactional(rollbackFor = Exception.class)
	public void goodsInScales_removeCleared(Short deviceNumber, Integer PLU)
	{
		// The row is detached from the device's in-memory set before removal, so later reads of
		// that set in this context no longer return it. An unknown device and PLU pair fails here
		// on null.
		GoodsInScale gis = em.find(GoodsInScale.class, new GoodsInScaleId(deviceNumber,PLU));
		if (gis.getDevice()!=null)
		{
			if (gis.getDevice().getGoodsInScales()!=null)
				gis.getDevice().getGoodsInScales().remove(gis);
		}
		em.remove(gis);
		// Flushing makes the delete reach the database inside this call, not only at commit.
		em.flush();
	}
	
	/**
	 * Установка состояния загрузки PLU в весы(например, во время загрузки или после получения)
	 * @param PLU номер PLU
	 * @param deviceNumber номер устройства по его расположению
	 * @param status состояние транзакции 
	 */
	@Override
	@WebMethod
    @Transactional(rollbackFor = Exception.class)
	public void goodsInScales_setStatus(Short deviceNumber, Integer PLU, int status) throws Exception
	{
		GoodsInScale goodsInScale = em.find(GoodsInScale.class, new GoodsInScaleId(deviceNumber,PLU));
		if (goodsInScale==null)
			throw new Exception("Ошибка при установке статуса");

		goodsInScale.setStatus(new Integer(status).shortValue());
		em.merge(goodsInScale);
	}
	
	/**
	 * Признак того, что задание на PLU  для весов загружено
	 * @param deviceNumber номер устройства по его расположению
	 * @param PLU номер PLU
	 */
	@Override
	@WebMethod
    @Transactional(rollbackFor = Exception.class)
	public void goodsInScales_setLoaded(Short deviceNumber, Integer PLU) throws Exception
	{
		GoodsInScale goodsInScale = em.find(GoodsInScale.class, new GoodsInScaleId(deviceNumber,PLU));
		if (goodsInScale==null)
			throw new Exception("Ошибка при установке статуса");
		// Copying the goods state id into the current state id records which state the scales now
		// hold; the row must have a goods state.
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
		Query query;
		query = em.createQuery("SELECT goods FROM Goods goods");
		@SuppressWarnings("unchecked")
		List<Goods> goodsList = query.getResultList();
		for (Goods goods:goodsList)
		{
			// The goods is refreshed so its state collection is current before the emptiness
			// check. Goods with no states are removed, and failures are only logged.
			em.refresh(goods);
			if (goods.getGoodsStates()==null || goods.getGoodsStates().isEmpty())
			{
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
		Logger.mainLogger.debug("Clearing goods states");
		Query query;
		query = em.createQuery("SELECT goodsState FROM GoodsState goodsState");
		@SuppressWarnings("unchecked")
		List<GoodsState> goodsStateList = query.getResultList();
		for (GoodsState goodsState:goodsStateList)
		{
			// Status 2 marks an outdated state, which is removed only when no scales row still
			// points to it as its current state.
			if (goodsState.getStatus()==2)//неактуальное состояние
			{
				try 
				{
					// The state id is concatenated into the query text rather than bound as a
					// parameter.
					query = em.createQuery("SELECT goodsInScale FROM GoodsInScale goodsInScale " +
							"WHERE goodsInScale.currentStateId = " + goodsState.getStateId());
					@SuppressWarnings("unchecked")
					List<GoodsInScale> goodsInScaleList = query.getResultList();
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

		Logger.externalLogger.debug("Adding department " + department.toString());
		try
		{
			// Department numbers are narrowed to short for the key, so numbers outside the short
			// range wrap to a different key.
			Depart depart = em.find(Depart.class, new Integer(department.getDepartmentNumber()).shortValue());
			if (depart != null)
			{
				throw new Exception("Отдел с номером " + department.getDepartmentNumber() + " уже существует");
			}			
			depart = new Depart();
			depart.setDepartName(department.getDepartmentName());
			depart.setDepartNumber(new Integer(department.getDepartmentNumber()).shortValue());
			Set<Device> devices = new HashSet<Device>();
			if (department.getScalesNumberList()!=null)
			{
				for (Integer i:department.getScalesNumberList())
				{
					Device device = em.find(Device.class, i.shortValue());
					// Unknown scales numbers are skipped with a debug message; the department is
					// still created with the devices that were found.
					if (device==null)
					{
						Logger.externalLogger.debug("No such scales");
						continue;
					}
					devices.add(device);
					if (device.getDeparts()==null)
						device.setDeparts(new HashSet<Depart>());
					// Both sides of the link are set, so the in-memory device and department agree
					// before persisting.
					device.getDeparts().add(depart);
				}
			}
			depart.setDevices(devices);
			depart.setGoodsStates(new HashSet<GoodsState>());
			em.persist(depart);
			// Flush and refresh write the new department and its links, then reload them from the
			// database, so each linked device is sent an update.
			em.flush();
			em.refresh(depart);
			if (depart.getDevices() != null)
			{
				for (Device dev:depart.getDevices())
				{
					updateDevice(dev);
				}
			}
		}
		catch (Exception ex)
		{
			Logger.externalLogger.error("Exception: ", ex);
			// The error is logged and rethrown unchanged, so the transaction rolls back.
			throw ex;
		}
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
		Device device = em.find(Device.class, new Integer(link.getScalesNumber()).shortValue());
		Depart depart = em.find(Depart.class, new Integer(link.getDepartmentNumber()).shortValue());
		if (depart == null)
		{
			throw new Exception("Отдел не найден");
		}
		if (device == null)
		{
			throw new Exception("Весы не найдены");
		}
		// A department whose goods state set is null is rejected as empty; an empty but non-null
		// set is accepted.
		if (depart.getGoodsStates()==null)
		{
			throw new Exception("Отдел пуст");
		}
		// The device's department set and the department's device set must both be non-null here.
		device.getDeparts().add(depart);
		depart.getDevices().add(device);
		em.flush();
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
		Device device = em.find(Device.class, new Integer(link.getScalesNumber()).shortValue());
		GoodsGroup goodsGroup = em.find(GoodsGroup.class, new Integer(link.getProductsGroupNumber()));
		if (goodsGroup == null)
		{
			throw new Exception("Группа не найдена");
		}
		if (device == null)
		{
			throw new Exception("Весы не найдены");
		}
		if (goodsGroup.getGoodses() ==null)
		{
			throw new Exception("Группа пуста");
		}
		// Unlike the department link, the group link is not flushed before the device is updated.
		device.getGoodsGroups().add(goodsGroup);
		goodsGroup.getDevices().add(device);
		updateDevice(device);
		return 0;
	}
	

    @SuppressWarnings("unchecked")
	private Integer generateMessageNumber()
    {
       	Query query = em.createQuery("SELECT messages FROM Messages messages");
        List<Messages> messages = query.getResultList();
        // Scans numbers upward from 1 and returns the lowest one no message uses, filling gaps
        // first: with messages 1, 2 and 4 it returns 3. The full message list is checked again for
        // every candidate.
        for (int i=1; i<Integer.MAX_VALUE; ++i)
        {
        	boolean ispresent = false;
        	for (Messages message:messages)
        	{
        		if (message.getMessageNumber()==i)
        			ispresent = true;
        	}
        	if (!ispresent)
            		return new Integer(i);
        }
    	// Reached only when every number from 1 to Integer.MAX_VALUE - 1 is taken; addMessage
    	// treats the null as a generation failure.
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
			if (messages != null)
			{
				throw new Exception("Сообщение с номером " + message.getMessageNumber() + " уже существует");
			}			
			messages = new Messages();
            // A caller-supplied number is kept as given; only a missing one is generated, and it
            // is written back into the incoming message.
            if (message.getMessageNumber()==null)
            	message.setMessageNumber(generateMessageNumber());
            if (message.getMessageNumber()==null)
            	throw new Exception("Ошибка при генерации номера сообщения");
            messages.setMessageNumber(message.getMessageNumber());
            messages.setText1(message.getMessageText1());
            messages.setText2(message.getMessageText2());
            messages.setText3(message.getMessageText3());
            messages.setText4(message.getMessageText4());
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
		GoodsState newActualState = new GoodsState();

		newActualState.setAddPrice1(productState.getAddPrice1());
		newActualState.setAddPrice2(productState.getAddPrice2());
		newActualState.setAddPrice3(productState.getAddPrice3());
		newActualState.setBarCode(productState.getBarCode());
		newActualState.setDatein(new java.sql.Timestamp((new Date()).getTime()));

		// Scales number 0 means the state belongs to a department; a non-zero number binds it to
		// that one device and clears the department.
		if (productState.getScalesNumber()!=0)
		{
			Device device = em.find(Device.class, new Integer(productState.getScalesNumber()).shortValue());
			if (device==null)
				throw new Exception("Весы " + productState.getScalesNumber() + " не найдены");
			newActualState.setDevice(device);
			newActualState.setDepart(null);
		}
		else
		{
			newActualState.setDevice(null);
			if (productState.getDepartmentNumber() == 0)
				throw new Exception("У товара " + code + " не указан ни номер весов, ни отдел");
			Depart depart = em.find(Depart.class, new Integer(productState.getDepartmentNumber()).shortValue());
			if (depart==null)
				throw new Exception("Отдел " + productState.getDepartmentNumber() + " не найден");
			newActualState.setDepart(depart);
		}
		Goods goods = em.find(Goods.class, code);
		if (goods==null)
			throw new Exception("Товар " + code + " не найден");
		newActualState.setGoods(goods);

		Logger.externalLogger.debug("PLU=" + productState.getPlu());
		newActualState.setPlu(productState.getPlu());


		newActualState.setGoodsInScales(null);
		newActualState.setPrice(productState.getPrice());
		// New states get status 1; clearGoodsStates removes states only after they reach status 2.
		newActualState.setStatus(new Integer(1).shortValue());
		newActualState.setValidity(new Integer(productState.getExpiration()).shortValue());
		// The new state is added to the owner's in-memory set after persisting, creating the set
		// if it is null, so the owner stays consistent before the flush.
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

		// The flush writes the state first, so the refresh that follows reloads the owner from the
		// database without losing it.
		em.flush();
		
		
		if (newActualState.getDepart() != null)
			em.refresh(newActualState.getDepart());
		if (newActualState.getDevice() != null)
			em.refresh(newActualState.getDevice());

		// A department state is sent to every scales linked to the department; a device state only
		// to its own scales.
		if (newActualState.getDepart()!=null)
			if (newActualState.getDepart().getDevices()!=null)
				for (Device device:newActualState.getDepart().getDevices())				
					loadProductToDevice(newActualState, device);//обновляем весы у которых единый отдел
		
		if (newActualState.getDevice()!=null)
			loadProductToDevice(newActualState, newActualState.getDevice());//обновляем весы, с которыми связано состояние
		return 0;
    }
    

}
