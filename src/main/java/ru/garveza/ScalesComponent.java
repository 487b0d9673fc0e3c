/*
 * Starts the scales service: it sets up logging, a Spring context and a JPA entity manager, seeds
 * default rows, starts file import and creates one running scales object for each Device row. The
 * scales objects sit in a static list that addDevice, modifyDevice and removeDevice share,
 * matching entries by device number cut to a short. The start order matters, because initDB
 * supplies em to the later steps and initScales creates the list before any device is added. After
 * startup, main looks up a remote scales service and every 30 seconds asks it to run three clear
 * operations.
 */
package ru.garveza;

import java.io.Serializable;
import java.rmi.Naming;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;
import javax.persistence.Query;

import org.springframework.context.support.ClassPathXmlApplicationContext;

import ru.garveza.Devices.Bizerba_BCII;
import ru.garveza.Devices.Bizerba_BS;
import ru.garveza.JPAEntities.Depart;
import ru.garveza.JPAEntities.Device;
import ru.garveza.JPAEntities.DeviceType;
import ru.garveza.JPAEntities.Settings;
import ru.garveza.comunications.CommunicationException;
import ru.garveza.comunications.TCPPort;
import ru.garveza.fileImport.StarterFileImport;
import ru.garveza.fileImport.configuration.ImportEntity;
import ru.garveza.remote.IScalesComponent;

/**
 * Main class
 *
 */
public class ScalesComponent implements Serializable, ITestMain {

	private static final long serialVersionUID = -63312709389263840L;

	private EntityManager em;

	public static StarterFileImport starterFileImport;

	/** Список активных весовых потоков*/
	private static List<ru.garveza.Devices.Scales> scalesThreadsList;

	public static void addDevice(Device device) {
		String driver = device.getDeviceType().getDriver();
		String address = device.getAddress();
		Integer port = device.getPort();
		ru.garveza.Devices.Scales scales = null;

		// The driver string selects the class; an unknown driver creates nothing, and the device
		// is silently skipped.
		if (driver.compareTo("BIZERBA_BS") == 0) {
			scales = new Bizerba_BS(new TCPPort(address, port, 5000));
			scales.setNumber(device.getDeviceNumber().shortValue());
			scales.setModel("BIZERBA_BS");
			scales.setScalesName(device.getDeviceName());
		}
		if (driver.compareTo("BIZERBA_BCII") == 0) {
			scales = new Bizerba_BCII(new TCPPort(address, port, 5000));
			scales.setNumber(device.getDeviceNumber().shortValue());
			scales.setModel("BIZERBA_BCII");
			scales.setScalesName(device.getDeviceName());
		}
		if (scales != null) {
			Logger.mainLogger.debug("Got driver");
			scales.start();
			scalesThreadsList.add(scales);
		}
	}

	public static void modifyDevice(Device device) {
		for (ru.garveza.Devices.Scales scales : scalesThreadsList) {
			// Every list entry with this number is updated, not only the first.
			if (scales.getNumber() == device.getDeviceNumber().shortValue()) {
				try {
					scales.setPort(new TCPPort(device.getAddress(), device
							.getPort(), 5000));
					scales.setScalesName(device.getDeviceName());
				} catch (Exception ex) {
					Logger.mainLogger
							.error(
									"Communication exception while modifying scales number "
											+ device.getDeviceNumber(), ex);
				}
			}
		}
	}

	public static void removeDevice(Device device) {
		ru.garveza.Devices.Scales scalesToRemove = null;
		for (ru.garveza.Devices.Scales scales : scalesThreadsList) {
			// If several entries share the number, each is stopped, but only the last one found is
			// taken out of the list.
			if (scales.getNumber() == device.getDeviceNumber().shortValue()) {
				try {
					scales.stop();
					scalesToRemove = scales;
					Logger.mainLogger.info("Scales number "
							+ device.getDeviceNumber() + " stopped");
				} catch (CommunicationException ex) {
					Logger.mainLogger
							.error(
									"Communication exception while removing scales number "
											+ device.getDeviceNumber(), ex);
				}
			}
		}
		if (scalesToRemove != null)
			scalesThreadsList.remove(scalesToRemove);
	}

	public static void main(String[] args) throws ConfigurationException {
		ScalesComponent component = new ScalesComponent();
		Logger.init("ScalesComponentLog.xml");
		component.initSpring();
		component.initDB();
		component.initImport();
		component.initScales();
		try {
			IScalesComponent scalesComponent = (IScalesComponent) Naming
					.lookup("rmi://127.0.0.1:1099/ScalesService");

			while (true) {

				// Each round catches and logs its own errors, so one failed call does not end the
				// loop.
				try {
					scalesComponent.clearGoodsInScale();
					scalesComponent.clearGoodsStates();
					scalesComponent.clearGoods();
				} catch (Exception ex) {
					Logger.mainLogger.error("Exception:", ex);
				}
				Thread.sleep(30000);
			}
		} catch (Exception ex) {
			Logger.mainLogger.error("Exception: ", ex);
		}
	}

	/**
	 * Initializing Scales
	 */
	private void initScales() {
		scalesThreadsList = new ArrayList<ru.garveza.Devices.Scales>();
		getScalesList();
	}

	/**
	 * Get info about scales from DB
	 */
	private void getScalesList() {
		// Runs once at startup; devices added later come in through addDevice.
		Query query = em.createQuery("SELECT device FROM Device device");
		List<Device> devices = query.getResultList();
		for (Device device : devices) {
			addDevice(device);
		}
	}

	/**
	 * Initialize files import
	 */
	@SuppressWarnings("unchecked")
	private void initImport() {
		Query query = em.createQuery("SELECT ie From ImportEntity ie");
		List<ImportEntity> ie = query.getResultList();
		// If import setup fails, the error is logged and startup continues, with starterFileImport
		// possibly left null.
		try {
			starterFileImport = new StarterFileImport(ie);
			starterFileImport.start();
		} catch (Exception e) {
			Logger.mainLogger.error("Couldn't initialize files import", e);
		}
	}

	private void initSpring() {
		String[] contextPaths = new String[] { "spring-config.xml" };
		// Building the context loads the beans in spring-config.xml; the reference itself is not
		// kept.
		@SuppressWarnings("unused")
		ClassPathXmlApplicationContext appContext = new ClassPathXmlApplicationContext(
				contextPaths);
	}

	@Override
	public void initDB() {

		EntityManagerFactory emf;
		emf = Persistence.createEntityManagerFactory(null);
		em = emf.createEntityManager();

		// All seeding below runs in one transaction that is committed at the end.
		em.getTransaction().begin();

		Query query = em
				.createQuery("SELECT depart FROM ru.garveza.JPAEntities.Depart depart");

		// Department 1 is created only when the table has no departments at all.
		if (query.getResultList().isEmpty()) {
			Logger.externalLogger.debug("Создаю отдел 1...");
			Depart depart = new Depart();
			depart.setDepartName("");
			depart.setDepartNumber((short) 1);
			depart.setDevices(new HashSet<>());
			depart.setGoodsStates(new HashSet<>());
			em.merge(depart);
		}

		// The two driver types are merged on every start, whether or not they already exist.
		DeviceType deviceType = new DeviceType();
		deviceType.setDriver("BIZERBA_BS");
		deviceType.setPluCount(0);
		deviceType.setTypeName("BIZERBA_BS");
		em.merge(deviceType);

		deviceType = new DeviceType();
		deviceType.setDriver("BIZERBA_BCII");
		deviceType.setPluCount(0);
		deviceType.setTypeName("BIZERBA_BCII");
		em.merge(deviceType);

		Settings settings = em.find(Settings.class, 1);
		// Settings row 1 is created with zero modes only when it is missing.
		if (settings == null) {
			settings = new Settings();
			settings.setId(1);
			settings.setLoadingMode(0);
			settings.setPluAsLoadCode(0);
			em.merge(settings);
		}
		em.getTransaction().commit();
	}
}
