package ru.garveza;

import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.jws.WebMethod;
import javax.jws.soap.SOAPBinding;
import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;
import org.springframework.transaction.annotation.Transactional;
import ru.garveza.JPAEntities.Depart;
import ru.garveza.JPAEntities.Device;
import ru.garveza.JPAEntities.Goods;
import ru.garveza.JPAEntities.GoodsGroup;
import ru.garveza.JPAEntities.GoodsInScale;
import ru.garveza.JPAEntities.GoodsState;
import ru.garveza.JPAEntities.Messages;
import ru.garveza.remote.IScalesComponent;

@SOAPBinding(style = SOAPBinding.Style.RPC)
public class ScalesImpl implements IScalesComponent
	{
	
	@PersistenceContext
	private EntityManager em;
		
	/**
	 * Every public operation logs the failure and rethrows it, so the transaction rolls back for
	 * any exception.
	 */
	@Override
	@WebMethod
	@Transactional(rollbackFor = Exception.class)
	public int removeDepartmentToScalesLink(DepartmentToScalesLink mobject) throws RemoteException,Exception
		{
		Logger.externalLogger.debug("Removing link from device "+mobject.getScalesNumber()+" to department "+mobject.getDepartmentNumber());
		try
			{
			// Numbers arrive as int and are narrowed to short for the key; values outside the
			// short range wrap around.
			Depart depart = em.find(Depart.class,new Integer(mobject.getDepartmentNumber()).shortValue());
			Device device = em.find(Device.class,new Integer(mobject.getScalesNumber()).shortValue());
			if(depart==null)
				throw new Exception("Отдел "+mobject.getDepartmentNumber()+" не найден");
			if(device==null)
				throw new Exception("Весы "+mobject.getScalesNumber()+" не найдены");
			// Both sides of the link are changed so the in-memory sets match; the device's
			// contents are then recomputed.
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
	public int removeGroupToScalesLink(GroupToScalesLink mobject) throws Exception
		{
		Logger.externalLogger.debug("Removing link from group "+mobject.getProductsGroupNumber()+" to scales "+mobject.getScalesNumber());
		try
			{
			GoodsGroup goodsGroup = em.find(GoodsGroup.class,new Integer(mobject.getProductsGroupNumber()));
			Device device = em.find(Device.class,new Integer(mobject.getScalesNumber()).shortValue());
			if(goodsGroup==null)
				throw new Exception("Группа "+mobject.getProductsGroupNumber()+" не найдена");
			if(device==null)
				throw new Exception("Весы "+mobject.getScalesNumber()+" не найдены");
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
	public int removeMessage(Message mobject) throws Exception
		{
		try
			{
			Messages mess = em.find(Messages.class,new Integer(mobject.getMessageNumber().intValue()));
			if(mess==null)
				throw new Exception("Сообщение не найдено");
			// Goods are detached from the message before it is removed, so no goods still
			// references it.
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
			// The goods row itself is kept; its slots are freed, group links dropped and every
			// state set to status 2.
			Goods goods = em.find(Goods.class,code);
			if(goods==null)
				throw new Exception("Товар "+code+" не найден");
			unloadProduct(goods);
			Set<GoodsGroup> groups = goods.getGoodsGroups();
			for(GoodsGroup group:groups)
				group.getGoodses().remove(goods);
			Set<GoodsState> goodsStates = goods.getGoodsStates();
			for(GoodsState gs:goodsStates)
				gs.setStatus(new Integer(2).shortValue());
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
	public int removeProductsGroup(ProductsGroup mobject) throws Exception
		{
		int number = mobject.getNumber();
		Logger.externalLogger.debug("Removing group "+number);
		try
			{
			GoodsGroup goodsgroup = em.find(GoodsGroup.class,new Integer(number));
			if(goodsgroup==null)
				throw new Exception("Группа "+number+" не найдена");
			// Links are removed from goods and devices before the group is deleted; each device is
			// then reloaded without it.
			for(Goods g:goodsgroup.getGoodses())
 				{
				Set<GoodsGroup> groups = g.getGoodsGroups();
				groups.remove(goodsgroup);
				}
			for(Device d:goodsgroup.getDevices())
				{
				Set<GoodsGroup> groups = d.getGoodsGroups();
				groups.remove(goodsgroup);
				updateDevice(d);
				}
			em.remove(goodsgroup);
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
			Device device = em.find(Device.class,new Integer(deviceNumber).shortValue());
			if(device==null)
				throw new Exception("Весы "+deviceNumber+" не найдены");
			// Both sides of the group and depart links are cleared before the device row is
			// deleted.
			for(GoodsGroup gg:device.getGoodsGroups())      
				gg.getDevices().remove(device);
			for(Depart d:device.getDeparts())
				d.getDevices().remove(device);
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
	
	/**
	 * Builds the IN list from the device's departs; the trailing ", " is cut by length-2, so a
	 * device with no departs leaves "WHERE goodsState.depart.departNumber I)" and the query fails
	 * to parse. The result is not filtered by goods, so the cheapest state across all these
	 * departs is returned.
	 */
	@Transactional(rollbackFor = Exception.class)
	private GoodsState selectGoodsState(Goods goods, Device device)
		{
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
		// Starts at Integer.MAX_VALUE so the first state always wins; on equal prices the earlier
		// state in the list is kept. Example: prices 120, 95, 95 pick the first 95.
		int minPrice = Integer.MAX_VALUE;
		Long minPriceStateId = new Long(0);
		for(GoodsState goodsState:goodsStateList)
			{
			if(goodsState.getPrice()<minPrice)
				{
				minPriceStateId = goodsState.getStateId();
				minPrice = goodsState.getPrice();
				}
			}
		// Re-reads the chosen state by id rather than returning the list element.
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
		// Deletes every slot row on all scales, flushing after each one, then logs whatever is
		// left.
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
		Set<GoodsState> goodsStates = goods.getGoodsStates();
		for(GoodsState gs:goodsStates)
			unloadProduct(gs);
		return 0;
		}
	
	@Transactional(rollbackFor = Exception.class)
	private int unloadProduct(GoodsState gs)
		{
		Logger.externalLogger.debug("Unloading goods state "+gs.getStateId());
		// Refresh first so the loop walks the stored set of scale slots, not a stale in-memory
		// one.
		em.refresh(gs);
		Set<GoodsInScale> goodsInSc1 = gs.getGoodsInScales();
		// Each slot is detached from the state, stamped with the current time and dropped through
		// the iterator, which avoids a ConcurrentModificationException; flush and refresh per slot
		// write it out before the next one.
		for(Iterator<GoodsInScale> it = goodsInSc1.iterator(); it.hasNext();)
			{
			GoodsInScale gis = it.next();
			Logger.externalLogger.debug("Found plu "+gis.getId().getPlu());
			gis.setGoodsState(null);
			gis.setDatein(new Timestamp(new Date().getTime()));
			it.remove();
			em.flush();
			em.refresh(gis);
			}
		// Status 2 marks the state as no longer actual; status 1 marks an actual state elsewhere
		// in this class.
		gs.setStatus(new Integer(2).shortValue());
		em.flush();
		em.refresh(gs);
		return 0;
		}
	
	/**
	 * A device linked to at least one goods group is filled by groups and its departs are ignored;
	 * only a device with no groups is filled from its departs and its own states.
	 */
	@Transactional(rollbackFor = Exception.class)
	private int updateDevice(Device device) throws Exception
		{
		if(device.getGoodsGroups()==null || device.getGoodsGroups().isEmpty())
			return updateDeviceWithDeparts(device);
		else
			return updateDeviceWithGroups(device);
		}
	
	/**
	 * Collects actual (status 1) states from every linked depart and from the device itself,
	 * without duplicates, then frees every scale slot whose state is not in that list and loads
	 * the rest.
	 */
	@Transactional(rollbackFor = Exception.class)
	private int updateDeviceWithDeparts(Device device) throws Exception
		{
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
					boolean flag = false;
					for(GoodsState goodsState:goodsStatesMustBeLoaded)
						{
						// States are matched by id, not by object identity.
						if(goodsState.getStateId().compareTo(gis.getGoodsState().getStateId())==0)
							{
							flag = true;
							break;
							}
						}
					if(!flag)
						{
						Logger.externalLogger.debug("GoodsState "+gis.getGoodsState().getStateId()+" must not be loaded, removing");
						// The slot is removed from the state's set as well as having its state
						// cleared, so both sides of the link agree before loading.
						gis.getGoodsState().getGoodsInScales().remove(gis);
						gis.setGoodsState(null);
						gis.setDatein(new Timestamp(new Date().getTime()));
						}
					}
		for(GoodsState goodsState:goodsStatesMustBeLoaded)
			loadProductToDevice(goodsState,device);
		return 0;
		}
	
	/**
	 * Returns Short.MAX_VALUE when no state of the goods has a depart, so then no state matches
	 * the minimum and the goods is not loaded.
	 */
	private Short getMinDepartNumber(Goods goods)
		{
		Short minDepartNumber = Short.MAX_VALUE;
		for(GoodsState goodsState:goods.getGoodsStates())
			if(goodsState.getDepart()!=null && goodsState.getDepart().getDepartNumber()<minDepartNumber)
				minDepartNumber = goodsState.getDepart().getDepartNumber();
		return minDepartNumber;
		}
	
	/**
	 * Loads each goods of the device's groups once, using only its states in the lowest-numbered
	 * depart. Several states in that depart are all loaded. Status is not checked here.
	 */
	@Transactional(rollbackFor = Exception.class)
	private int updateDeviceWithGroups(Device device) throws Exception
		{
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
				Short minDepartNumber = getMinDepartNumber(goods);
				for(GoodsState goodsState:goods.getGoodsStates())
					if( (goodsState.getDepart()!=null) &&
						(goodsState.getDepart().getDepartNumber().compareTo(minDepartNumber)==0) )
						goodsStatesMustBeLoaded.add(goodsState);
				}
		// we have to check goodsInScales - unload not ordered products
		if(device.getGoodsInScales()!=null)
			for(GoodsInScale gis:device.getGoodsInScales())
				if(gis.getGoodsState()!=null)
					{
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
		for(GoodsState goodsState:goodsStatesMustBeLoaded)
			loadProductToDevice(goodsState,device);
		return 0;
		}
	
	/**
	 * Replaces the actual state of a goods for one depart or one scale: depart wins when both
	 * numbers are set, and both zero is rejected. Without a matching actual state a new one is
	 * added instead.
	 */
	@Transactional(rollbackFor = Exception.class)
	private int updateProductInDepartState( String code, ProductState productState ) throws Exception
		{
		Logger.externalLogger.debug("Updating states start");
		if(	(productState.getDepartmentNumber()==0)&&
			(productState.getScalesNumber()==0)
		  )
			throw new Exception("Товар "+code+" не привязан ни к отделу, ни к весам");
		if(productState.getBarCode()==null)
			throw new Exception("Пустой штрихкод у товара "+code);
		String strQuery = null;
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
		// The bar code is bound as its string form.
		query.setParameter("barCode", String.valueOf(productState.getBarCode()));
		GoodsState actualState = null;
		try
			{
			// getSingleResult throws NonUniqueResultException if more than one actual state
			// matches; that is not caught here and rolls the transaction back.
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
		GoodsState newActualState = new GoodsState();
		newActualState.setAddPrice1( productState.getAddPrice1() );
		newActualState.setAddPrice2( productState.getAddPrice2() );
		newActualState.setAddPrice3( productState.getAddPrice3() );
		newActualState.setBarCode( productState.getBarCode() );
		newActualState.setDatein( new Timestamp( new Date().getTime() ) );
		Logger.externalLogger.debug("PLU="+productState.getPlu());
		newActualState.setPlu( productState.getPlu() );
		
		// Depart and device are exclusive: with both numbers non-zero the query above searches by
		// depart, but the new state gets neither a depart nor a device.
		if(productState.getDepartmentNumber()!=0 && productState.getScalesNumber()==0)
			{
			Depart depart = em.find(Depart.class,new Integer(productState.getDepartmentNumber()).shortValue());
			if(depart==null)
				throw new Exception("Отдел "+productState.getDepartmentNumber()+" не найден");
			newActualState.setDepart(depart);
			}
		else
			newActualState.setDepart( null );
		if(productState.getScalesNumber()!=0 && productState.getDepartmentNumber()==0)
			{
			Device device = em.find(Device.class,new Integer(productState.getScalesNumber()).shortValue());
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
		newActualState.setStatus( new Integer(1).shortValue() );
		newActualState.setValidity(new Integer(productState.getExpiration()).shortValue() );
		
		// Persisted before being added to the depart or device sets so the collections hold a
		// managed entity.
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

		// Moves the old state's scale slots to the new state and restamps them, so the scales keep
		// the same slots.
		if(actualState.getGoodsInScales()!=null)
			for(GoodsInScale gis:actualState.getGoodsInScales())
				{
				gis.setGoodsState(newActualState);
				gis.setDatein(new Timestamp( new Date().getTime() ) );
				}
		
		// The old state stays in the database, marked with status 2.
		actualState.setStatus(new Integer(2).shortValue());
		Logger.externalLogger.debug("Removed old actual state");

		return 0;
		}
	}
