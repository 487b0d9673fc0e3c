/*
 * Drives the remote service's operations, one test at a time, on the single server that
 * ServerFixture starts. Each change is checked by reading it back over RMI, and each refusal by
 * its exact message. The static builders make departments, scales, product states, products and
 * main settings, while job and loadStatus read a scales' job list and load rows; ScalesThreadTest
 * imports these helpers too. All tests share one server and database that are never reset, so each
 * test uses department, scales, product, group and message numbers that no other test uses, and
 * tests that change main settings restore the previous ones.
 */
package ru.garveza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static ru.garveza.ServerFixture.assertRefused;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.BeforeClass;
import org.junit.Test;

import ru.garveza.remote.IScalesComponent;

/**
 * The service's jobs, called over RMI on the server started by ServerFixture. Scales point at a
 * closed local port, so their threads never take a job themselves.
 */
public class ServiceJobsTest {
	private static final int CLOSED_PORT = 1;
	private static IScalesComponent service;

	@BeforeClass
	public static void startServer() throws Exception {
		// The first call in a run starts the server and may wait up to 120 s for it; later calls
		// return the cached service.
		service = ServerFixture.service();
	}

	/**
	 * The scales numbers are copied into a mutable list, which is empty when none are given. With
	 * a null name, the result stands for its number alone in removals, lookups and filters.
	 */
	static Department department(int number, String name, Integer... scales) {
		Department department = new Department();
		department.setDepartmentNumber(number);
		department.setDepartmentName(name);
		department.setScalesNumberList(new ArrayList<>(Arrays.asList(scales)));
		return department;
	}

	/**
	 * The name is always "Весы " plus the number, and the address is always 127.0.0.1. With a null
	 * model and port 0, the result serves as a number-only key, as in the removal in
	 * ScalesThreadTest and in the scales filter.
	 */
	static Scales scales(int number, String model, int port, Integer... departments) {
		Scales scales = new Scales();
		scales.setScalesNumber(number);
		scales.setScalesName("Весы " + number);
		scales.setScalesModel(model);
		scales.setAddress("127.0.0.1");
		scales.setPort(port);
		scales.setDepartmentNumbersList(new ArrayList<>(Arrays.asList(departments)));
		return scales;
	}

	/**
	 * A department or scales number of 0 leaves that side unnamed, so state(0, 14, ...) names
	 * scales 14 and no department. A null PLU leaves the number to the server, as the prefix
	 * import shows by producing PLU 853. addPrice1 is 0 and expiration is 5 in every state.
	 */
	static ProductState state(int department, int scales, String barcode, int price, Integer plu) {
		ProductState state = new ProductState();
		state.setDepartmentNumber(department);
		state.setScalesNumber(scales);
		state.setBarCode(barcode);
		state.setPrice(price);
		state.setAddPrice1(0);
		state.setPlu(plu);
		state.setExpiration(5);
		return state;
	}

	/**
	 * The states are copied into a mutable ArrayList, which is empty when none are given.
	 * importProduct keeps the stored states for such a product.
	 */
	static Product product(String code, String name, WeightType weightType, ProductState... states) {
		Product product = new Product();
		product.setCode(code);
		product.setName(name);
		product.setWeightType(weightType);
		product.setProductStates(new ArrayList<>(Arrays.asList(states)));
		return product;
	}

	/** PLU as product code, with one prefix for barcodes of length 13. */
	static MainSettings settings(DevicesLoadTypes loadingMode, int prefixNumber, int offset, boolean required) {
		// offset and required go straight to the single prefix; the round-trip test passes 22 and
		// false only to see them read back.
		PrefixSettings prefix = new PrefixSettings();
		prefix.setPrefix(prefixNumber);
		prefix.setBarcodeLength(13);
		prefix.setOffset(offset);
		prefix.setRequired(required);
		MainSettings settings = new MainSettings();
		settings.setLoadingMode(loadingMode);
		settings.setPluAsProductCode(true);
		settings.setPrefixSettings(Arrays.asList(prefix));
		return settings;
	}

	/**
	 * Collecting into a set means a product that appears in several rows counts once, and row
	 * order does not matter.
	 */
	private static Set<String> codes(List<ProductInDepart> rows) {
		return rows.stream().map(ProductInDepart::getProductCode).collect(Collectors.toSet());
	}

	/**
	 * Asks the server afresh on each call and returns the first job with that PLU. Null means the
	 * scales hold no such job, which the tests take as the job having been removed.
	 */
	static ScalesJob job(int scales, int plu) throws Exception {
		for (ScalesJob job : ServerFixture.service().device_getScalesJobs(scales))
			if (job.getPlu() == plu)
				return job;
		return null;
	}

	/**
	 * A Scales carrying only its number is enough for this lookup. Returns the status of the first
	 * row with the code, or null when the product is not listed for those scales; calling
	 * code.equals keeps a row with a null code from throwing.
	 */
	static LoadStatus loadStatus(int scalesNumber, String code) throws Exception {
		Scales scales = new Scales();
		scales.setScalesNumber(scalesNumber);
		for (ProductInScales row : ServerFixture.service().getProductInScalesList(scales))
			if (code.equals(row.getProductCode()))
				return row.getStatus();
		return null;
	}

	@Test
	public void scalesAreAddedReadModifiedAndRemovedWithTheirThread() throws Exception {
		service.addDepartment(department(21, "Отдел весов"));
		service.addScales(scales(11, "BIZERBA_BS", CLOSED_PORT, 21));
		// The thread is registered as soon as addScales returns, as seen through the private list
		// that ServerFixture reads by reflection.
		assertTrue(ServerFixture.scalesThreadNumbers().contains(11));
		Scales read = service.getScales(11);
		assertEquals("BIZERBA_BS", read.getScalesModel());
		assertEquals(Arrays.asList(21), read.getDepartmentNumbersList());
		assertTrue(service.getScalesList().stream().anyMatch(s -> s.getScalesNumber() == 11));
		// the thread finds no scales at the closed port and says so, at once or, when its first
		// try came before the scales were saved, at its next poll 30 s later
		long end = System.currentTimeMillis() + 45000;
		while (service.getScales(11).getStatus() != 2 && System.currentTimeMillis() < end)
			Thread.sleep(100);
		assertEquals(2, service.getScales(11).getStatus());
		// setDeviceStatus stores the given status, so 0 reads back at once even though the thread
		// found no scales.
		service.setDeviceStatus(11, 0);
		assertEquals(0, service.getScales(11).getStatus());

		read.setScalesName("Другие весы");
		read.setScalesModel("BIZERBA_BCII");
		// The department list is compared as a set below, so the order it comes back in does not
		// matter to the test.
		read.setDepartmentNumbersList(Arrays.asList(1, 21));
		service.modifyScales(read);
		Scales modified = service.getScales(11);
		assertEquals("Другие весы", modified.getScalesName());
		assertEquals("BIZERBA_BCII", modified.getScalesModel());
		assertEquals(new HashSet<>(Arrays.asList(1, 21)), new HashSet<>(modified.getDepartmentNumbersList()));

		// Removal drops both the record and the thread: getScales is refused afterwards, and
		// number 11 leaves the thread list.
		service.removeScales(modified);
		assertRefused("Весы 11 не найдены", () -> service.getScales(11));
		assertFalse(ServerFixture.scalesThreadNumbers().contains(11));
	}

	@Test
	public void scalesOfUnknownModelOrTakenNumberAreRefused() throws Exception {
		// An unsupported model is refused with this message. Below, the duplicate check on number
		// 18 refuses the scales even though the second model differs.
		assertRefused("Весы такого типа не поддерживаются",
				() -> service.addScales(scales(17, "UNKNOWN", CLOSED_PORT, 1)));
		service.addScales(scales(18, "BIZERBA_BS", CLOSED_PORT, 1));
		assertRefused("Весы с номером 18 уже существуют",
				() -> service.addScales(scales(18, "BIZERBA_BCII", CLOSED_PORT, 1)));
		// scales of no department yet are added all the same
		service.addScales(scales(9, "BIZERBA_BS", CLOSED_PORT));
		// Scales with no department read back an empty department list, not null.
		assertEquals(Collections.emptyList(), service.getScales(9).getDepartmentNumbersList());
	}

	@Test
	public void departmentsAndTheirLinksToScales() throws Exception {
		// Scales 12 start in department 1. Adding department 22 with scale number 12 links the
		// two, as the department's scales list then shows.
		service.addScales(scales(12, "BIZERBA_BS", CLOSED_PORT, 1));
		service.addDepartment(department(22, "Молочный", 12));
		assertEquals(Arrays.asList(12), service.getDepartment(22).getScalesNumberList());
		// contains holds although the stored department has a name, so department equality here
		// does not depend on the name.
		assertTrue(service.getDepartmentList().contains(department(22, null)));
		assertRefused("Отдел с номером 22 уже существует", () -> service.addDepartment(department(22, "x")));

		// Modifying with an empty scales list drops the link to scales 12 as well as changing the
		// name.
		service.modifyDepartment(department(22, "Сыры"));
		assertEquals("Сыры", service.getDepartment(22).getDepartmentName());
		assertEquals(Collections.emptyList(), service.getDepartment(22).getScalesNumberList());

		DepartmentToScalesLink link = new DepartmentToScalesLink(22, 12);
		// Lists returned over RMI hold copies, so contains depends on the link's equals, not on
		// identity.
		service.addDepartmentToScalesLink(link);
		assertTrue(service.getDepartmentToScalesLinkList().contains(link));
		service.removeDepartmentToScalesLink(link);
		assertFalse(service.getDepartmentToScalesLinkList().contains(link));

		service.removeDepartment(department(22, null));
		assertRefused("Отдел 22 не найден", () -> service.getDepartment(22));
		// Department 1 is the default department, and removing it is refused.
		assertRefused("Не могу удалить первый отдел - отдел по умолчанию", () -> service.removeDepartment(department(1, null)));
	}

	@Test
	public void productGroupsAndTheirLinksToScales() throws Exception {
		service.addDepartment(department(23, "Бакалея"));
		// Both products exist before scales 13 are added, so the two jobs counted below come from
		// addScales itself, without any scales thread.
		service.addProduct(product("P31", "Рис", WeightType.WEIGHT, state(23, 0, "2000031", 100, null)));
		service.addProduct(product("P32", "Гречка", WeightType.WEIGHT, state(23, 0, "2000032", 100, null)));
		// new scales of a department that holds products get PLUs for them
		service.addScales(scales(13, "BIZERBA_BS", CLOSED_PORT, 23));
		assertEquals(2, service.device_getScalesJobs(13).size());
		ProductsGroup group = new ProductsGroup();
		group.setNumber(31);
		group.setName("Крупы");
		group.setProductsCodes(Arrays.asList("P31", "P32"));
		group.setScalesNumbers(Arrays.asList(13));
		service.addProductsGroup(group);

		ProductsGroup read = service.getProductsGroup(31);
		assertEquals("Крупы", read.getName());
		assertEquals(new HashSet<>(Arrays.asList("P31", "P32")), new HashSet<>(read.getProductsCodes()));
		assertEquals(Arrays.asList(13), read.getScalesNumbers());
		assertTrue(service.getProductsGroupList().stream().anyMatch(g -> g.getNumber() == 31));
		// Asked by department 23, the service returns exactly one group, number 31, which holds
		// that department's two products.
		List<ProductsGroup> byDepartment = service.getProductGroupListByDepartmentList(Arrays.asList(department(23, null)));
		assertEquals(1, byDepartment.size());
		assertEquals(31, byDepartment.get(0).getNumber());
		assertRefused("Группа с номером 31 уже существует", () -> service.addProductsGroup(group));

		// scales of another department that take the group load the group's products
		Scales byGroup = scales(10, "BIZERBA_BS", CLOSED_PORT, 1);
		// Scales 10 are in department 1 and reach P31 only through group 31.
		byGroup.setProductsGroupsList(Arrays.asList(31));
		service.addScales(byGroup);
		assertNotNull(loadStatus(10, "P31"));
		byGroup.setProductsGroupsList(new ArrayList<>());
		// Clearing the scales' group list through modifyScales empties it on the server too.
		service.modifyScales(byGroup);
		assertEquals(Collections.emptyList(), service.getScales(10).getProductsGroupsList());

		// the group moves from scales 13 to 10: 13 loads its department again, 10 the group
		read.setName("Каши");
		read.setProductsCodes(Arrays.asList("P31"));
		read.setScalesNumbers(Arrays.asList(10));
		// A single modifyProductsGroup call renames the group, cuts it down to P31 and moves it to
		// scales 10.
		service.modifyProductsGroup(read);
		assertEquals("Каши", service.getProductsGroup(31).getName());
		assertEquals(Arrays.asList("P31"), service.getProductsGroup(31).getProductsCodes());
		assertNotNull(loadStatus(10, "P31"));
		// P32 has left the group, but scales 13 still list it through department 23.
		assertNotNull(loadStatus(13, "P32"));
		// P31 moves from department 23 to 29 at a new price: scales 10 take its actual state
		service.addDepartment(department(29, "Крупы весовые"));
		Product moved = service.getProduct("P31");
		moved.setProductStates(new ArrayList<>(Arrays.asList(state(29, 0, "2000031", 150, null))));
		service.modifyProduct(moved);
		// Scales 10 are saved unchanged before their rows are read. Afterwards P31 appears exactly
		// once, at the new price 150 and not the old 100.
		service.modifyScales(service.getScales(10));
		assertEquals(Arrays.asList(150), service.getProductInScalesList(service.getScales(10)).stream()
				.filter(r -> r.getProductCode().equals("P31")).map(ProductInScales::getPrice).collect(Collectors.toList()));

		GroupToScalesLink link = new GroupToScalesLink(31, 13);
		service.addGroupToScalesLink(link);
		assertTrue(service.getGroupToScalesLinkList().contains(link));
		service.removeGroupToScalesLink(link);
		assertFalse(service.getGroupToScalesLinkList().contains(link));

		// The group is removed using the object read and modified above.
		service.removeProductsGroup(read);
		assertRefused("Группа 31 не найдена", () -> service.getProductsGroup(31));
	}

	@Test
	public void messagesWithAndWithoutNumber() throws Exception {
		Message message = new Message();
		// Number 41 is set here; the message added below without a number gets its number from the
		// server.
		message.setMessageNumber(41);
		message.setMessageText1("Состав: молоко");
		service.addMessage(message);
		assertEquals("Состав: молоко", service.getMessage(41).getMessageText1());
		assertTrue(service.existsMessage(message));
		assertRefused("Сообщение с номером 41 уже существует", () -> service.addMessage(message));

		Set<Integer> taken = service.getMessageList().stream().map(Message::getMessageNumber).collect(Collectors.toSet());
		// Finds the lowest positive number no message holds: with 1, 2 and 41 taken, it is 3. The
		// server is expected to give that number to the unnumbered message.
		int lowestFree = 1;
		while (taken.contains(lowestFree))
			lowestFree++;
		Message unnumbered = new Message();
		unnumbered.setMessageText1("Без номера");
		service.addMessage(unnumbered);
		assertEquals("Без номера", service.getMessage(lowestFree).getMessageText1());

		message.setMessageText2("Хранить в холоде");
		// The same object, now carrying a second text, updates message 41.
		service.modifyMessage(message);
		assertEquals("Хранить в холоде", service.getMessage(41).getMessageText2());
		service.removeMessage(message);
		// After removal, existsMessage is false and getMessage is refused with its own message.
		assertFalse(service.existsMessage(message));
		assertRefused("Сообщение не найдено", () -> service.getMessage(41));
	}

	@Test
	public void productsAreAddedReadModifiedImportedAndRemoved() throws Exception {
		service.addDepartment(department(24, "Гастрономия"));
		service.addScales(scales(14, "BIZERBA_BS", CLOSED_PORT, 24));
		// There are two states: PLU 51 in department 24 at 12345, and PLU 52 tied to scales 14
		// only, at 200.
		Product cheese = product("P51", "Сыр", WeightType.WEIGHT,
				state(24, 0, "2100051", 12345, 51), state(0, 14, "2100052", 200, 52));
		// getMessage() is filled in place, so a new Product already carries a Message object.
		cheese.getMessage().setMessageNumber(51);
		cheese.getMessage().setMessageText1("Сыр твёрдый");
		cheese.setPriceBase(40000);
		service.addProduct(cheese);

		Product read = service.getProduct("P51");
		assertEquals("Сыр", read.getName());
		assertEquals(WeightType.WEIGHT, read.getWeightType());
		assertEquals("Сыр твёрдый", read.getMessage().getMessageText1());
		assertEquals(2, read.getProductStates().size());
		assertEquals(40000, read.getPriceBase());
		// The listed copy is picked by equality with the local product; then its message number
		// and the PLUs of both states are checked.
		Product listed = service.getProductsList().stream().filter(cheese::equals).findFirst().get();
		assertEquals(Integer.valueOf(51), listed.getMessage().getMessageNumber());
		assertEquals(new HashSet<>(Arrays.asList(51, 52)),
				listed.getProductStates().stream().map(ProductState::getPlu).collect(Collectors.toSet()));
		assertRefused("Товар с кодом P51 уже существует", () -> service.addProduct(cheese));

		read.setName("Сыр Российский");
		read.setPriceBase(50000);
		// a state of department and scales both is kept in the department
		read.setProductStates(new ArrayList<>(Arrays.asList(state(24, 14, "2100051", 13000, 51))));
		service.modifyProduct(read);
		Product modified = service.getProduct("P51");
		assertEquals("Сыр Российский", modified.getName());
		assertEquals(50000, modified.getPriceBase());
		// One state replaces both, so the scales-only state with PLU 52 is gone. The remaining
		// state reads back with department 24 and price 13000.
		assertEquals(1, modified.getProductStates().size());
		assertEquals(13000, modified.getProductStates().get(0).getPrice());
		assertEquals(24, modified.getProductStates().get(0).getDepartmentNumber());
		// The single-state view shows the new base price as well.
		assertEquals(50000, service.getProductSingleStateList().stream()
				.filter(r -> r.getProductCode().equals("P51")).findFirst().get().getPriceBase());

		service.removeProduct("P51");
		// Removing by code takes the product out of the single-state view.
		assertFalse(codes(service.getProductSingleStateList()).contains("P51"));

		Product imported = product("P52", "Хлеб", null, state(24, 0, "4600052", 5000, 53));
		service.importProduct(imported);
		// With no weight type given, this import stores P52 as NON_WEIGHT under the settings in
		// force.
		assertEquals(WeightType.NON_WEIGHT, service.getProduct("P52").getWeightType());
		imported.getProductStates().get(0).setPrice(5500);
		// A second import of the same code updates the state's price from 5000 to 5500, where
		// addProduct would refuse a duplicate.
		service.importProduct(imported);
		assertEquals(5500, service.getProduct("P52").getProductStates().get(0).getPrice());
		// imported again with neither states nor weight type, it keeps both
		service.importProduct(product("P52", "Хлеб", null));
		assertEquals(WeightType.NON_WEIGHT, service.getProduct("P52").getWeightType());
		assertEquals(5500, service.getProduct("P52").getProductStates().get(0).getPrice());
		service.removeProduct(service.getProduct("P52"));
		// Removing through the Product object leaves P52 readable, with no states left.
		assertTrue(service.getProduct("P52").getProductStates().isEmpty());
	}

	@Test
	public void productsOfUnknownScalesOrDepartmentAreRefused() throws Exception {
		// Each refusal names the missing scales or department by its number.
		assertRefused("Весы 99 не найдены",
				() -> service.addProduct(product("P58", "x", WeightType.WEIGHT, state(0, 99, "2100058", 1, null))));
		assertRefused("Отдел 98 не найден",
				() -> service.addProduct(product("P59", "x", WeightType.WEIGHT, state(98, 0, "2100059", 1, null))));
		// A null barcode on import is refused while the settings in force give no prefix to build
		// a barcode from. The prefix import test restores those settings in its finally block.
		assertRefused("Штрихкод пуст и нет префиксов для генерации штрихкода",
				() -> service.importProduct(product("P57", "x", null, state(1, 0, null, 1, null))));
	}

	@Test
	public void importWithPrefixesGeneratesBarcodeAndPlu() throws Exception {
		// The current settings are kept so the finally block can restore them for the other tests
		// on the shared server.
		MainSettings before = service.getMainSettings();
		service.addDepartment(department(27, "Весовой"));
		service.addScales(scales(19, "BIZERBA_BS", CLOSED_PORT, 27));
		service.setMainSettings(settings(DevicesLoadTypes.AUTOMATIC, 21, 100, true));
		try {
			// Code 753 with a null barcode and a null PLU leaves both to be generated from the
			// prefix.
			service.importProduct(product("753", "Колбаса", null, state(27, 0, null, 45000, null)));
			Product read = service.getProduct("753");
			// This prefixed import yields WEIGHT, where the plain import of P52 yielded
			// NON_WEIGHT.
			assertEquals(WeightType.WEIGHT, read.getWeightType());
			// Prefix 21, then the code padded with zeros to the 13-digit length: 21 + 00000000 +
			// 753.
			assertEquals("2100000000753", read.getProductStates().get(0).getBarCode());
			// PLU from the barcode: code 753 after prefix 21, plus the prefix's offset
			assertNotNull(job(19, 853));
		} finally {
			service.setMainSettings(before);
		}
	}

	@Test
	public void viewsOfProductsInDepartmentsAndScales() throws Exception {
		service.addDepartment(department(25, "Овощи"));
		service.addScales(scales(15, "BIZERBA_BS", CLOSED_PORT, 25));
		// P61 is non-weight with PLU 961 and P62 is weight with PLU 962; group 61 holds only P61
		// and has no scales.
		service.addProduct(product("P61", "Картофель молодой", WeightType.NON_WEIGHT, state(25, 0, "2961000", 3000, 961)));
		service.addProduct(product("P62", "Морковь", WeightType.WEIGHT, state(25, 0, "2962000", 4000, 962)));
		ProductsGroup group = new ProductsGroup();
		group.setNumber(61);
		group.setName("Картофель");
		group.setProductsCodes(Arrays.asList("P61"));
		service.addProductsGroup(group);

		// The department view lists P61 under department 25 at price 3000.
		assertTrue(service.getProductInDepartList().stream()
				.anyMatch(r -> r.getProductCode().equals("P61") && r.getDepartmentNumber() == 25 && r.getPrice() == 3000));
		// The single-state view shows P61 in exactly one row.
		assertEquals(1, service.getProductSingleStateList().stream().filter(r -> r.getProductCode().equals("P61")).count());

		ProductsFilter byName = new ProductsFilter();
		// A lowercase part of the name finds "Картофель молодой", so CONTAINS ignores case.
		byName.setGoodsName("картофель мол");
		byName.setGoodsNameFindType(FilterFindType.CONTAINS);
		assertEquals(Collections.singleton("P61"), codes(service.getProductSingleStateList(byName)));
		ProductsFilter byCode = new ProductsFilter();
		// EQUALS ignores case too: "p62" finds P62.
		byCode.setProductCode("p62");
		byCode.setProductCodeFindType(FilterFindType.EQUALS);
		assertEquals(Collections.singleton("P62"), codes(service.getProductSingleStateList(byCode)));
		ProductsFilter byBarcode = new ProductsFilter();
		// 2961 starts P61's barcode 2961000 but not P62's 2962000.
		byBarcode.setBarcode("2961");
		byBarcode.setBarcodeFindType(FilterFindType.STARTING);
		assertEquals(Collections.singleton("P61"), codes(service.getProductSingleStateList(byBarcode)));
		ProductsFilter byPlu = new ProductsFilter();
		// With no find type set, 962 matches only PLU 962, across all departments.
		byPlu.setPLU(962);
		assertEquals(Collections.singleton("P62"), codes(service.getProductSingleStateList(byPlu)));
		byPlu.setSelectedDepartaments(Arrays.asList(department(25, null)));
		// Limited to department 25, 62 is contained in 962 but not in 961.
		byPlu.setPLU(62);
		byPlu.setPLUFindType(FilterFindType.CONTAINS);
		assertEquals(Collections.singleton("P62"), codes(service.getProductSingleStateList(byPlu)));
		// 961 and 962 both start with 96.
		byPlu.setPLU(96);
		byPlu.setPLUFindType(FilterFindType.STARTING);
		assertEquals(new HashSet<>(Arrays.asList("P61", "P62")), codes(service.getProductSingleStateList(byPlu)));
		ProductsFilter byWeightInDepartment = new ProductsFilter();
		byWeightInDepartment.setWeight(WeightType.NON_WEIGHT);
		byWeightInDepartment.setSelectedDepartaments(Arrays.asList(department(25, null)));
		// Weight type and department together leave only the non-weight P61.
		assertEquals(Collections.singleton("P61"), codes(service.getProductSingleStateList(byWeightInDepartment)));
		ProductsFilter byScales = new ProductsFilter();
		byScales.setSelectedDevices(Arrays.asList(scales(15, null, 0)));
		// Scales 15 are in department 25, so filtering by the scales finds both of its products.
		assertEquals(new HashSet<>(Arrays.asList("P61", "P62")), codes(service.getProductSingleStateList(byScales)));
		ProductsFilter byGroup = new ProductsFilter();
		byGroup.setSelectedProductsGroups(Arrays.asList(group));
		assertEquals(Collections.singleton("P61"), codes(service.getProductSingleStateList(byGroup)));

		// Scales 15 point at the closed port, so P61 stays NEW: nothing ever loads it.
		assertEquals(LoadStatus.NEW, loadStatus(15, "P61"));
	}

	@Test
	public void mainAndImportSettingsRoundTrip() throws Exception {
		MainSettings before = service.getMainSettings();
		service.setMainSettings(settings(DevicesLoadTypes.MANUAL, 22, 100, false));
		MainSettings read = service.getMainSettings();
		// The old settings are restored before any assert, so a failing check cannot leave MANUAL
		// mode in place for the other tests.
		service.setMainSettings(before);
		assertEquals(DevicesLoadTypes.MANUAL, read.getLoadingMode());
		assertTrue(read.isPluAsProductCode());
		assertEquals(Integer.valueOf(100), read.getPrefixSettings().get(0).getOffset());

		// Kept to show that saving import settings starts a different import thread.
		Thread importBefore = ScalesComponent.starterFileImport;
		ImportSettings importSettings = new ImportSettings();
		importSettings.setNumber(1);
		importSettings.setName("Фиксированные поля");
		importSettings.setImportFilesFolder("import-settings-test");
		importSettings.setProcessedFilesFolder("import-settings-test/ok");
		importSettings.setProtocolFolder("import-settings-test/err");
		importSettings.setFilesMask("*.fix");
		importSettings.setEncoding(ImportSettings.Encoding.CP866);
		importSettings.setFormat(ImportSettings.Format.WITHOUT_DELIMETERS);
		MnemonicField item = new MnemonicField();
		item.setMnemonic("ITEM");
		item.setNumber(1);
		item.setOffset(1);
		item.setLength(6);
		importSettings.setMnemonicFieldList(Arrays.asList(item));
		// The given list replaces all import settings at once. The stored entry is read back with
		// its mask, encoding, format and field, and a new live import thread is expected.
		service.modifyImportSettings(Arrays.asList(importSettings));

		ImportSettings stored = service.getImportSettingsList().get(0);
		assertEquals("*.fix", stored.getFilesMask());
		assertEquals(ImportSettings.Encoding.CP866, stored.getEncoding());
		assertEquals(ImportSettings.Format.WITHOUT_DELIMETERS, stored.getFormat());
		assertEquals("ITEM", stored.getMnemonicFieldList().get(0).getMnemonic());
		assertEquals(Integer.valueOf(6), stored.getMnemonicFieldList().get(0).getLength());
		assertNotSame(importBefore, ScalesComponent.starterFileImport);
		assertTrue(ScalesComponent.starterFileImport.isAlive());
		// An empty list leaves no import settings at all.
		service.modifyImportSettings(new ArrayList<>());
		assertTrue(service.getImportSettingsList().isEmpty());
	}

	@Test
	public void scalesJobProtocolAndCleanup() throws Exception {
		service.addDepartment(department(26, "Рыба"));
		service.addScales(scales(16, "BIZERBA_BS", CLOSED_PORT, 26));
		service.addProduct(product("P81", "Сёмга", WeightType.WEIGHT, state(26, 0, "2100081", 99900, 81)));

		// addProduct gave scales 16 a job for PLU 81 that points at the product's state. Its
		// current state id of 0 means nothing has been loaded yet.
		ScalesJob job = job(16, 81);
		assertNotNull(job.getGoodsStateId());
		assertEquals(Long.valueOf(0), job.getCurrentStateId());
		// fillPlu builds the driver's PLU for scales 16 and PLU 81 from the stored name, price and
		// barcode.
		ru.garveza.Devices.PLU plu = service.fillPlu((short) 16, 81);
		assertEquals("Сёмга", plu.productName);
		assertEquals(99900, plu.price);
		assertEquals("2100081", plu.barcode);
		// Status 1 shows as ERROR in the scales' product rows.
		service.goodsInScales_setStatus((short) 16, 81, 1);
		assertEquals(LoadStatus.ERROR, loadStatus(16, "P81"));
		// Marking the job loaded sets LOADED and copies the job's state id into its current state
		// id.
		service.goodsInScales_setLoaded((short) 16, 81);
		assertEquals(LoadStatus.LOADED, loadStatus(16, "P81"));
		assertEquals(job.getGoodsStateId(), job(16, 81).getCurrentStateId());

		service.removeProduct("P81");
		job = job(16, 81);
		// After the product is removed, the job stays with no state id until the two steps below
		// take it away.
		assertNull(job.getGoodsStateId());
		service.goodsInScales_setCleared((short) 16, 81);
		service.goodsInScales_removeCleared((short) 16, 81);
		// After setCleared and removeCleared, job returns null.
		assertNull(job(16, 81));
		// The three clear calls run on the shared database. By their end P81 can no longer be
		// read, and the service still answers test().
		service.clearGoodsInScale();
		service.clearGoodsStates();
		service.clearGoods();
		assertRefused("Товар P81 не найден", () -> service.getProduct("P81"));
		assertEquals("HELLO!", service.test());
	}
}
