/*
 * Declares the remote contract through which a client drives the scales component over Java RMI:
 * creating, changing, removing and listing scales, products, groups, departments, messages, their
 * links and the settings, plus clearing goods and tracking each product's state on particular
 * scales. It extends Remote, so clients call it through a stub, and non-remote arguments and
 * results travel by value. A change a client makes to a returned object stays local until it is
 * sent back through a modify or add call.
 */
package ru.garveza.remote;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.List;

import ru.garveza.Department;
import ru.garveza.DepartmentToScalesLink;
import ru.garveza.Devices.PLU;
import ru.garveza.GroupToScalesLink;
import ru.garveza.ImportSettings;
import ru.garveza.MainSettings;
import ru.garveza.Message;
import ru.garveza.Product;
import ru.garveza.ProductInDepart;
import ru.garveza.ProductInScales;
import ru.garveza.ProductsFilter;
import ru.garveza.ProductsGroup;
import ru.garveza.Scales;
import ru.garveza.ScalesJob;

/**
 * Every method declares RemoteException, as RMI requires of a remote interface. The added
 * Exception means a caller cannot tell a transport failure from a server-side one by the checked
 * type alone.
 */
public interface IScalesComponent extends Remote{
	public static final long serialVersionUID = -5472957896477529065L;
	
	/**
	 * Takes no arguments and has no effect visible here beyond the returned String, so it works as
	 * a cheap round trip to check that the remote end answers.
	 */
	public String test() throws RemoteException, Exception;
	
	public int addScales(Scales aScales) throws RemoteException,
			Exception;

	public int addProduct(Product aProduct) throws RemoteException,
			Exception;

	public int addProductsGroup(ProductsGroup aProductsGroup) throws RemoteException,
			Exception;

	public int addDepartmentToScalesLink(DepartmentToScalesLink aDepartmentToScalesLink)
			throws RemoteException, Exception;

	public int addGroupToScalesLink(GroupToScalesLink aGroupToScalesLink)
			throws RemoteException, Exception;

	public int addMessage(Message message) 
			throws RemoteException, Exception;

	public int addDepartment(Department aDepartment) 
			throws RemoteException, Exception;

	/**
	 * Pairs with getMainSettings: one settings object with no key, replaced as a whole.
	 */
	public int setMainSettings(MainSettings mainSettings) 
			throws RemoteException, Exception;

	public int modifyScales(Scales aScales) throws RemoteException,
			Exception;

	public int modifyProduct(Product aProduct) 
			throws RemoteException, Exception;

	public int modifyProductsGroup(ProductsGroup aProductsGroup) 
			throws RemoteException, Exception;

	public int modifyMessage(Message message) throws Exception,
			RemoteException;

	public int modifyDepartment(Department department) throws RemoteException, Exception;

	/**
	 * Unlike the other modify methods, this takes the whole list of import settings in one call
	 * rather than a single entry.
	 */
	public int modifyImportSettings(List<ImportSettings> importSettingsList) throws RemoteException, Exception;

	public int removeScales(Scales aScales)
			throws RemoteException, Exception;

	public int removeProduct(Product aProduct) 
			throws RemoteException, Exception;

	/**
	 * Overload that removes by product code. It matches getProduct, which also takes a String key,
	 * whereas scales, groups, departments and messages are looked up by int keys.
	 */
	public int removeProduct(String productCode)  throws Exception, RemoteException;

	public int removeProductsGroup(ProductsGroup aProductsGroup)
			throws RemoteException, Exception;

	public int removeGroupToScalesLink(GroupToScalesLink aGroupToScalesLink)
			throws RemoteException, Exception;

	public int removeDepartmentToScalesLink(DepartmentToScalesLink aDepartmentToScalesLink)
			throws RemoteException, Exception;

	public int removeDepartment(Department department) 
			throws Exception, RemoteException;

	public int removeMessage(Message message)
 throws Exception,
			RemoteException;
	
	public List<Scales> getScalesList()
			throws RemoteException, Exception;

	public List<Product> getProductsList()
			throws RemoteException, Exception;

	public List<ProductsGroup> getProductsGroupList()
			throws RemoteException, Exception;

	public List<Department> getDepartmentList()
			throws RemoteException, Exception;

	public List<String> getScalesTypeList()
			throws RemoteException, Exception;

	public List<ProductInDepart> getProductInDepartList()
			throws RemoteException, Exception;
	
	public List<ProductsGroup> getProductGroupListByDepartmentList(
			List<Department> departmentList) throws Exception, RemoteException;

	public List<ProductInDepart> getProductSingleStateList() 
			throws Exception, RemoteException;

	/**
	 * Same result type as the no-argument overload above; the ProductsFilter narrows which product
	 * states come back.
	 */
	public List<ProductInDepart> getProductSingleStateList(ProductsFilter filter) 
			throws Exception, RemoteException;

	public List<Message> getMessageList() throws Exception,
			RemoteException;

	public List<ImportSettings> getImportSettingsList() throws Exception,
			RemoteException;


	public Product getProduct(String key) throws RemoteException, Exception;

	public Scales getScales(int key) throws RemoteException, Exception;

	public ProductsGroup getProductsGroup(int key) throws RemoteException,
			Exception;

	public Department getDepartment(int key) throws RemoteException, Exception;

	public Message getMessage(int key) throws Exception,
			RemoteException;

	public MainSettings getMainSettings() throws RemoteException, Exception;

	public List<GroupToScalesLink> getGroupToScalesLinkList()
			throws RemoteException, Exception;

	public List<DepartmentToScalesLink> getDepartmentToScalesLinkList()
			throws RemoteException, Exception;


	public List<ProductInScales> getProductInScalesList(Scales scales) 
			throws RemoteException, Exception;


	/**
	 * A separate entry point from addProduct and modifyProduct, and it likewise returns an int.
	 */
	public int importProduct(Product product) throws RemoteException,
	Exception;

	public boolean existsMessage(Message message)
			throws RemoteException, Exception;

	public void clearGoodsInScale() throws RemoteException, Exception;

	public void clearGoods() throws RemoteException, Exception;

	public void clearGoodsStates() throws RemoteException, Exception;

	/**
	 * deviceNumber names the scales and plu the product's PLU on them; the goodsInScales_ methods
	 * change the state of that pair.
	 */
	public void goodsInScales_setCleared(Short deviceNumber, Integer plu) 
			throws RemoteException, Exception;

	public void goodsInScales_setStatus(Short deviceNumber, Integer plu, int status) 
			throws RemoteException, Exception;

	public void goodsInScales_setLoaded(Short deviceNumber, Integer plu) 
			throws RemoteException, Exception;

	public void goodsInScales_removeCleared(Short deviceNumber, Integer plu) 
			throws RemoteException, Exception;

	/**
	 * The device number here is a primitive int, while the goodsInScales_ methods and fillPlu take
	 * a boxed Short. A caller holding an int must narrow it for those calls, and the boxed
	 * parameters also let null reach the server.
	 */
	public void setDeviceStatus(int deviceNumber, int status) 
			throws RemoteException, Exception;

	/**
	 * Jobs are fetched per device number, and the list comes back as a copy of the server's data.
	 */
	public List<ScalesJob> device_getScalesJobs(int deviceNumber) 
			throws RemoteException, Exception;

	/**
	 * Takes the same scales number and PLU pair as the goodsInScales_ methods, but returns a PLU
	 * object instead of changing state.
	 */
	public PLU fillPlu(Short deviceNumber, Integer plu)
			throws RemoteException, Exception;

}
