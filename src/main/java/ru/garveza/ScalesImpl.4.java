package ru.garveza;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.jws.WebMethod;
import javax.jws.soap.SOAPBinding;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;
import org.springframework.transaction.annotation.Transactional;
import ru.garveza.JPAEntities.Device;
import ru.garveza.JPAEntities.Goods;
import ru.garveza.JPAEntities.GoodsGroup;
import ru.garveza.JPAEntities.GoodsInScale;
import ru.garveza.JPAEntities.GoodsState;
import ru.garveza.remote.IScalesComponent;

@SOAPBinding(style = SOAPBinding.Style.RPC)
public class ScalesImpl implements IScalesComponent {
	@PersistenceContext
	private EntityManager em;

	@Override
	@WebMethod
	@Transactional(rollbackFor = Exception.class)
	public List<ProductInScales> getProductInScalesList(Scales scales)
			throws Exception {
		// Builds one or two rows per PLU slot of a scale. LOADED means the scale holds the current
		// state. NEW or ERROR means a state is waiting to load. OLD means the state the scale
		// still holds while a change is pending.
		List<ProductInScales> productInScalesList = new ArrayList<ProductInScales>();
		try {
			// The primary key is a short, so a scales number outside the short range wraps: 70000
			// looks up device 4464.
			Device device = em.find(Device.class,
					new Integer(scales.getScalesNumber()).shortValue());
			if (device == null) {
				throw new Exception("Весы " + scales.getScalesNumber()
						+ " не найдены");
			}
			if (device.getGoodsInScales() != null) {				
				for (GoodsInScale gis : device.getGoodsInScales()) {
					// A non-null, non-zero current state id means something is already loaded on
					// the scale. Null and 0 both mean nothing is loaded.
					if ((gis.getCurrentStateId() != null)
							&& (gis.getCurrentStateId() != 0)) {
						// Something is loaded but no new state is assigned. This emits the loaded
						// state as OLD plus an empty row, so the caller sees the PLU slot is to be
						// cleared.
						if (gis.getGoodsState() == null) {
							ProductInScales productInScales = new ProductInScales();
							// The current state is looked up by id instead of through the
							// association. A dangling id aborts the whole list, not just this PLU.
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
							productInScales.setScalesNumber(new Integer(gis
									.getId().getDeviceNumber().shortValue()));
							productInScales.setStatus(LoadStatus.OLD);
							productInScales.setExpiration(gs.getValidity());
							productInScalesList.add(productInScales);
							
							// The empty row keeps only the PLU, scale and date, so it carries no
							// product data to load.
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
							productInScales.setScalesNumber(new Integer(gis
									.getId().getDeviceNumber().shortValue()));
							// Any positive status marks a failed load attempt. A null or
							// non-positive status means the change is still waiting.
							if ((gis.getStatus() != null)
									&& (gis.getStatus() > 0)) {
								productInScales.setStatus(LoadStatus.ERROR);
							} else {
								productInScales.setStatus(LoadStatus.NEW);
							}
							productInScales.setExpiration(null);
							productInScalesList.add(productInScales);
						} else {
							// The assigned state equals the loaded one, so the scale is up to date
							// and gives a single LOADED row.
							if (gis.getGoodsState().getStateId()
									.compareTo(gis.getCurrentStateId()) == 0) {
								ProductInScales productInScales = new ProductInScales();
								GoodsState gs = (GoodsState) gis
										.getGoodsState();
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
								productInScales.setScalesNumber(new Integer(
										gis.getId().getDeviceNumber()
												.shortValue()));
								productInScales
										.setStatus(LoadStatus.LOADED);
								productInScales.setExpiration(gs.getValidity());
								productInScalesList.add(productInScales);
							} else {
								// плохо(есть изменения, которые ещё не
								// загружены)
								ProductInScales productInScales = new ProductInScales();
								// The assigned state differs from the loaded one. This emits the
								// pending state first, then the loaded state as OLD, so one PLU
								// gives two rows in that order.
								GoodsState gs = (GoodsState) gis
										.getGoodsState();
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
								productInScales.setScalesNumber(new Integer(
										gis.getId().getDeviceNumber()
												.shortValue()));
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
								// The variable is reused for the loaded state, so from here on gs
								// no longer refers to the pending state.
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
								productInScales.setScalesNumber(new Integer(gis
										.getId().getDeviceNumber().shortValue()));
								productInScales.setStatus(LoadStatus.OLD);
								productInScales.setExpiration(gs.getValidity());
								productInScalesList.add(productInScales);
							}
						}
					} else {
						// Nothing is loaded and nothing is assigned, so the slot gives no row.
						if (gis.getGoodsState() == null) {
							// нет ни текущего, ни нового состояния
							Logger.externalLogger.debug("Skipping empty list");
						} else {
							// поставлен на выгрузку
							ProductInScales productInScales = new ProductInScales();
							// Nothing is loaded yet but a state is assigned, so only the pending
							// row is emitted.
							GoodsState gs = (GoodsState) gis.getGoodsState();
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
							productInScales.setScalesNumber(new Integer(gis
									.getId().getDeviceNumber().shortValue()));
							// Here only status 1 maps to ERROR, while the branches above treat any
							// positive value as ERROR. A null status is unboxed in this
							// comparison.
							if ((gis.getStatus()) == 1) {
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
			// The exception is logged and rethrown unchanged, so the transaction rolls back and
			// the SOAP caller gets the original error.
			Logger.externalLogger.error(
					"Error while gettings product in scales list, exception: ",
					ex);
			throw ex;
		}
		// The list is complete here. An empty list means the scale exists but has no rows to
		// report.
		Logger.externalLogger
				.debug("Products In Scales:\n" + productInScalesList);
		return productInScalesList;
	}

	// Формирует список продуктов
	@Transactional(rollbackFor = Exception.class)
	private List<Product> getProductsFromGoods(Set<Goods> goods)
			throws Exception {
		// Builds one Product per Goods. The result order follows the iteration order of the given
		// set.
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
			// The base price is cut to an int, so any fractional part is dropped.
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
			List<ProductState> productStates = new ArrayList<ProductState>();
			// A product without a state collection fails the whole call instead of being skipped.
			// An empty collection still passes and gives no states.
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

						if (goodsState.getDepart() != null) {
							productState.setDepartmentNumber(goodsState
									.getDepart().getDepartNumber().shortValue());
							productState.setDepartmentName(goodsState
									.getDepart().getDepartName());
						} else {
							// A missing department or device is reported as number 0 and an empty
							// name, not as null.
							productState.setDepartmentNumber(0);
							productState.setDepartmentName("");
						}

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
						// A validity over the short range wraps: 40000 becomes -25536.
						productState.setExpiration(goodsState.getValidity()
								.shortValue());
						productStates.add(productState);
					}
				}
			}

			product.setProductStates(productStates);

			List<Integer> groupNumbers = new ArrayList<Integer>();
			// Unlike the states, the group collection is not checked for null before iterating.
			for (GoodsGroup goodsGroup : g.getGoodsGroups()) {
				groupNumbers.add(Integer.valueOf(goodsGroup.getGroupNumber().intValue()));
			}
			product.setGroupNumbers(groupNumbers);
			productsList.add(product);
		}

		return productsList;
	}

	/**
	 * Same mapping as the int overload, but it takes the group as given. Its device and goods
	 * collections are iterated without null checks.
	 */
	@Transactional(rollbackFor = Exception.class)
	public ProductsGroup getProductsGroup(GoodsGroup gg) {
		ProductsGroup productsGroup = new ProductsGroup();
		productsGroup.setName(gg.getGroupName());
		productsGroup.setNumber(gg.getGroupNumber());

		List<String> productCodeList = new ArrayList<String>();
		List<Integer> deviceNumberList = new ArrayList<Integer>();
		for (Device device : gg.getDevices()) {
			// Device numbers are narrowed to short here, while the int overload uses intValue, so
			// the two can disagree beyond 32767.
			deviceNumberList.add(new Integer(device.getDeviceNumber()
					.shortValue()));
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
			// The group is found by its int key. An unknown number is raised as an exception, not
			// returned as null.
			GoodsGroup goodsGroup = (GoodsGroup) em.find(GoodsGroup.class,
					groupNumber);
			if (goodsGroup == null) {
				throw new Exception("Группа " + groupNumber + " не найдена");
			}
			productsGroup = new ProductsGroup();
			productsGroup.setName(goodsGroup.getGroupName());
			productsGroup.setNumber(goodsGroup.getGroupNumber());

			List<String> productsCodes = new ArrayList<String>();
			List<Integer> scalesNumbers = new ArrayList<Integer>();
			
			// Null collections give empty lists, so the caller always gets non-null code and scale
			// lists.
			if (goodsGroup.getDevices() != null) {
				for (Device device : goodsGroup.getDevices()) {
					scalesNumbers.add(Integer.valueOf(device.getDeviceNumber().intValue()));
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
			Query query = em
					.createQuery("SELECT goodsGroup FROM GoodsGroup goodsGroup");
			// This loads every group in one query, with no filter or paging.
			goodsGroups = (List<GoodsGroup>) query.getResultList();
			// The set drops groups that are equal by equals/hashCode and loses the query order.
			// The returned list order is not defined.
			Set<GoodsGroup> goodsGroupsSet = new HashSet<GoodsGroup>(goodsGroups);			
			productsGroups = getProductGroupsFromGoodsGroups(goodsGroupsSet);
		} catch (Exception ex) {
			Logger.externalLogger.error(
					"Error while getting products groups list, exception: ", ex);
			throw ex;
		}
		// Reaching here without an exception means productsGroups was set, so toString is called
		// on a non-null list.
		Logger.externalLogger.debug("Products groups:"
				+ productsGroups.toString());
		return productsGroups;
	}

	@Override
	@WebMethod
	@Transactional(rollbackFor = Exception.class)
	public List<ProductInDepart> getProductSingleStateList() throws Exception {
		// Lists every active product state across all goods, one row per distinct state.
		List<ProductInDepart> productInDepartList = new ArrayList<ProductInDepart>();
		List<Goods> goodses = null;
		try {
			Logger.externalLogger.debug("Getting ProductSingleStateList");
			Query query = em
					.createQuery("SELECT g FROM Goods g");

			// The result is cast to ArrayList, not List, so this relies on the persistence
			// provider returning that concrete class.
			goodses = (ArrayList<Goods>) query.getResultList();
			if (goodses != null) {
				for (Goods goods : goodses) {
					// Goods states are iterated without a null check, unlike getProductsFromGoods,
					// which reports a missing collection as an error.
					for (GoodsState goodsState : goods.getGoodsStates()) {
						// Only active states (status 1) are listed, so the status switch below
						// always gives ACTUAL.
						if (goodsState.getStatus() == 1) {
							// This skips states already present in the output, so a state
							// reachable through more than one product is listed once.
							if (!containsGoodsState(goodsState,
									productInDepartList)) {
								ProductInDepart productInDepart = new ProductInDepart();
								productInDepart.setProductCode(goods.getCode());

								// Any type other than 0 or 1 falls back to WEIGHT here. The other
								// methods map every non-zero type to NON_WEIGHT.
								switch (goods.getType()) {
								case 0:
									productInDepart
											.setWeightType(WeightType.WEIGHT);
									break;
								case 1:
									productInDepart
											.setWeightType(WeightType.NON_WEIGHT);
									break;
								default:
									productInDepart
											.setWeightType(WeightType.WEIGHT);
									break;
								}

								productInDepart.setProductName(goods
										.getGoodsName());
								// The base price is narrowed to short, so values over 32767 wrap:
								// 40000 becomes -25536.
								productInDepart.setPriceBase(goods
										.getPriceBase().shortValue());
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
								// The validity is also narrowed to short, with the same wrapping.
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
									// A missing department gives 0 and an empty name, and a
									// missing device gives scale 0, so callers never see null
									// here.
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
			// The error is logged and rethrown, so the transaction rolls back and no partial list
			// is returned.
			Logger.externalLogger.error(
					"Error while getting product in departs list, exception: ",
					ex);
			throw ex;
		}
	}
}
