package ru.garveza;

import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

import javax.jws.WebMethod;
import javax.jws.soap.SOAPBinding;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;
import org.springframework.transaction.annotation.Transactional;
import ru.garveza.JPAEntities.Goods;
import ru.garveza.JPAEntities.GoodsInScale;
import ru.garveza.JPAEntities.Messages;
import ru.garveza.JPAEntities.Prefix;
import ru.garveza.JPAEntities.Settings;
import ru.garveza.fileImport.StarterFileImport;
import ru.garveza.fileImport.configuration.ImportEntity;
import ru.garveza.fileImport.configuration.MnemonicEntity;
import ru.garveza.fileImport.configuration.MnemonicEntityId;
import ru.garveza.remote.IScalesComponent;

@SOAPBinding(style = SOAPBinding.Style.RPC)
public class ScalesImpl implements IScalesComponent {
    @PersistenceContext
    private EntityManager em;


    @Override
    @Transactional(rollbackFor = Exception.class)
    public List<ImportSettings> getImportSettingsList() throws Exception, RemoteException {
        List<ImportSettings> importSettingsList = new ArrayList<ImportSettings>();
        Logger.externalLogger.debug("Getting ImportSettings list");
        try {
            // Each stored import configuration is mapped to one ImportSettings, together with its
            // mnemonic fields. Entities come back in query order, because no ordering is given.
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
                is.setEncoding(ImportSettings.Encoding.findType(importEntity.getEncoding()));
                is.setFormat(importEntity.getFormat());
                List<MnemonicField> listMnemonics = new ArrayList<MnemonicField>();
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
            Query query = em.createQuery("SELECT ie From ImportEntity ie");
            List<ImportEntity> ie = query.getResultList();
            // Every import configuration is deleted before the new list is written, so an empty
            // importSettingsList leaves no configurations and the import thread restarts with
            // none.
            for (ImportEntity importEntity : ie) {
                em.remove(importEntity);
                em.flush();
            }
            em.flush();
            // After the deletes are flushed, the persistence context is cleared so the new
            // entities, which may reuse the deleted ids, are not mistaken for the removed managed
            // instances.
            em.clear();
            for (ImportSettings is : importSettingsList) {
                ImportEntity importEntity = new ImportEntity();
                // The ImportEntity id is taken straight from ImportSettings.number, so two entries
                // with the same number clash when persisted and the whole call rolls back.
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
                // A null encoding throws a NullPointerException here, which rolls back the deletes
                // above as well.
                importEntity.setEncoding(is.getEncoding().toString());
                importEntity.setFormat(is.getFormat());
                em.persist(importEntity);
                List<MnemonicEntity> listMnemonics = new ArrayList<MnemonicEntity>();
                for (MnemonicField mnemonic : is.getMnemonicFieldList()) {
                    MnemonicEntity me = new MnemonicEntity();
                    // The mnemonic key combines the parent id, the mnemonic and its number, so
                    // duplicate mnemonic and number pairs in one configuration collide.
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
            // restart the file import thread with the new configuration
            if (ScalesComponent.starterFileImport != null) {
                // interrupt only signals the old thread. Nothing waits for it to stop, so for a
                // moment the old and the new thread can both be running.
                ScalesComponent.starterFileImport.interrupt();
            }
            // The configurations are re-read rather than reusing the new objects, so the thread
            // gets the same rows the query returns. The new thread is started before the
            // transaction commits, so it runs even if the commit later fails.
            query = em.createQuery("SELECT ie From ImportEntity ie");
            ie = query.getResultList();
            ScalesComponent.starterFileImport = new StarterFileImport(ie);
            ScalesComponent.starterFileImport.start();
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
        // The lookup uses the message number as the primary key of Messages.
        if (em.find(Messages.class, message.getMessageNumber()) != null) {
            return true;
        }
        return false;
    }

    @Transactional(rollbackFor = Exception.class)
    public boolean existsProduct(Product product) {
        Logger.externalLogger.debug(">> exists product");
        // The product code is used as the Goods primary key.
        Goods goods = (Goods) em.find(Goods.class, product.getCode());
        Logger.externalLogger.debug("<< exists product");
        if (goods != null) return true;
        return false;
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    @WebMethod
    public int importProduct(Product product) throws Exception {
        Logger.externalLogger.debug(" >> import start");
        Query query = em.createQuery("SELECT prefix FROM Prefix prefix WHERE prefix.required = 1");
        List<Prefix> requiredPrefixes = query.getResultList();

        query = em.createQuery("SELECT prefix FROM Prefix prefix");
        List<Prefix> prefixes = query.getResultList();
        List<ProductState> productStatesList = new ArrayList<ProductState>();
        try {
            for (ProductState ps : product.getProductStates()) {
                Logger.externalLogger.debug(" >> price = " + ps.getPrice());
                // A state bound to a specific scale has its department cleared. This happens
                // before the copy below, so the copy carries department 0.
                if (ps.getScalesNumber() != 0) {
                    ps.setDepartmentNumber(0);
                }
                if (ps.getBarCode() != null && !"".equals(ps.getBarCode())) {
                    // A barcode needs at least three characters, which also guarantees the
                    // two-character prefix substring below is valid.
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
                        // Only the first two barcode characters are parsed. A non-numeric start
                        // such as "AB123" throws NumberFormatException and aborts the import. The
                        // weight type is decided once from the first state that has a barcode, and
                        // later states do not change it.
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
                    // A state with no barcode and no required prefixes rejects the whole product,
                    // and nothing is saved.
                    throw new Exception("Штрихкод пуст и нет префиксов для генерации штрихкода");
                }
            }
            // The product's states are replaced by the expanded list, so states skipped by the
            // rules above never reach the database.
            product.setProductStates(productStatesList);

            Goods goods = (Goods) em.find(Goods.class, product.getCode());
            // A null name is stored as an empty string, both for new and for existing goods.
            if (product.getName() == null) {
                product.setName("");
            }
            if (goods == null) {
                addProduct(product);
            } else {
                goods.setGoodsName(product.getName());
                // priceBase is narrowed to a short, so values outside -32768..32767 wrap around
                // silently.
                goods.setPriceBase(new Integer(product.getPriceBase()).shortValue());
                // In the goods type, 0 means weighted and 1 means non-weighted. This mapping is
                // the reverse of the enum order.
                switch (product.getWeightType()) {
                    case WEIGHT:
                        goods.setType(new Integer(0).shortValue());
                        break;
                    case NON_WEIGHT:
                        goods.setType(new Integer(1).shortValue());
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
            Settings s = new Settings();
            // The settings row always has id 1, and merge creates it or overwrites it.
            // getMainSettings reads the same id.
            s.setId(1);
            // In stored loading modes, 0 means automatic, 1 means manual and 2 means scheduled.
            // getMainSettings decodes them with the same mapping.
            switch (settings.getLoadingMode()) {
                case AUTOMATIC:
                    s.setLoadingMode(new Integer(0));
                    // Both automatic and scheduled modes move every pending load date into the
                    // past, so all goods become due at once.
                    setAutomaticDates();
                    break;
                case SCHEDULED:
                    s.setLoadingMode(new Integer(2));
                    setAutomaticDates();
                    break;
                case MANUAL:
                    s.setLoadingMode(new Integer(1));
                    setManualDates();
                    break;
                default:
                    s.setLoadingMode(new Integer(0));
            }
            if (settings.isPluAsProductCode())
                s.setPluAsLoadCode(new Integer(1));
            else
                s.setPluAsLoadCode(new Integer(0));
            em.merge(s);

            Query query = em.createQuery("SELECT prefix FROM Prefix prefix");
            List<Prefix> prefixes = query.getResultList();
            // All prefixes are replaced by the submitted list. An empty list removes them all, and
            // importProduct then rejects states that have no barcode.
            for (Prefix prefix : prefixes) {
                em.remove(prefix);
            }

            for (PrefixSettings prefixSettings : settings.getPrefixSettings()) {
                Prefix prefix = new Prefix();
                prefix.setPrefix(prefixSettings.getPrefix());
                prefix.setOffset(prefixSettings.getOffset());
                prefix.setBarcodeLength(prefixSettings.getBarcodeLength());
                if (prefixSettings.isRequired())
                    prefix.setRequired(new Integer(1));
                else
                    prefix.setRequired(new Integer(0));
                em.persist(prefix);
            }
            // The flush sends the prefix deletes and inserts now, so constraint errors surface
            // inside this try and are logged before the rollback.
            em.flush();
        } catch (Exception ex) {
            Logger.externalLogger.error("Error while updating settings, exception: ", ex);
            throw ex;
        }
        return 0;
    }

    // manual mode: push the load date of all goods far into the future
    private void setManualDates() {
        Query query = em.createQuery("SELECT goodsInScale FROM GoodsInScale goodsInScale");
        List<GoodsInScale> goodsInScales = query.getResultList();
        for (GoodsInScale goodsInScale : goodsInScales) {
            GregorianCalendar c = new GregorianCalendar();
            // The calendar month is zero-based, so 0 means January. The result is 1 January 3000,
            // at the current time of day and in the local time zone.
            c.set(3000, 0, 1);
            goodsInScale.setDateToLoad(new Timestamp(c.getTime().getTime()));
            em.merge(goodsInScale);
        }
        em.flush();
    }

    // automatic mode: set the load date of all goods into the past
    private void setAutomaticDates() {
        Query query = em.createQuery("SELECT goodsInScale FROM GoodsInScale goodsInScale");
        List<GoodsInScale> goodsInScales = query.getResultList();
        for (GoodsInScale goodsInScale : goodsInScales) {
            GregorianCalendar c = new GregorianCalendar();
            // This is 1 January 1980, keeping the current time of day from the fresh calendar.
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
            Settings s = (Settings) em.find(Settings.class, new Integer(1));
            if (s != null) {
                // Unknown stored modes fall back to automatic, the same as the default branch when
                // saving.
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
        Logger.externalLogger.debug(settings);
        return settings;
    }

}
