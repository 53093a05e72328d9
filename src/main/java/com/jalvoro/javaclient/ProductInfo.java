package com.jalvoro.javaclient;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.jalvoro.javaclient.product.session.DebugUtil;

public class ProductInfo
{
  // The branding variant is fixed at 3
  public static String getLogoFileName()
  {
    String s = "";
    switch (3) {
    case 1:
      s = "logo.jpg";
      break;
    case 2:
      s = "logo.jpg.apc";
      break;
    case 3:
      s = "logo-tr.gif";
      break;
    default:
      break;
    }
    return s;
  }

  public static String getDefaultLogoPath()
  {
    String s = "";
    switch (3) {
    case 1:
      s = "/res/altusen.jpg";
      break;
    case 2:
      s = "/res/apc.jpg";
      break;
    case 3:
      s = "/res/altusen.jpg";
      break;
    default:
      break;
    }
    return s;
  }

  public static String getProductTitle()
  {
    String s = "";
    switch (3) {
    case 1:
      s = "CC Viewer";
      break;
    case 2:
      s = "KVM Access Viewer";
      break;
    case 3:
      s = "ND Viewer";
      break;
    default:
      break;
    }
    return s;
  }

  private static int _instanceIdCounter = 0;
  int _productId;
  private String _productName;
  private String _productVersion;
  private String _logoPath;
  private String _copyright;
  private String _productConfigFileId;
  private String _productConfigFileId2 = null;
  private String _langResourcePath = "/res/clientlangres.dat";
  private int _serverId;
  private String _productClassName;
  int _instanceId;
  private String _mode2BiosDisplayOption;
  private int _bitMode;
  private int _bufferSize = 10;
  private int _maxChannels = 16;
  private Map _productSettings = new LinkedHashMap();

  public int getMaxChannels()
  {
    return this._maxChannels;
  }

  public Product createProduct(int i)
  {
    this._instanceId = nextInstanceId();
    Product localObject = null;
    if (this._productClassName != null) {
      localObject = instantiateProduct(this._productClassName);
    }

    if (localObject != null) {
      ((Product)localObject).initialize(this._instanceId, i, this._productId);
    }
    return localObject;
  }

  private static synchronized int nextInstanceId()
  {
    return _instanceIdCounter++;
  }

  private Product instantiateProduct(String paramString)
  {
    Product localObject = null;
    try {
      Class localClass = Class.forName(paramString);
      DebugUtil.logMessage(String.format("create product:%s", new Object[] { paramString }));
      localObject = (Product)localClass.newInstance();
    } catch (Exception localException) {
      Logger.getLogger(ProductInfo.class.getName()).log(Level.SEVERE, null, localException);
    }

    return localObject;
  }

  ProductInfo(int paramInt) {
    this._productId = paramInt;
    loadProductSettings();
  }

  public int getProductId() {
    return this._productId;
  }

  private void loadProductSettings() {
    this._productSettings.clear();

    switch (this._productId) {
    case 2:
      this._productName = "CN6000";
      this._productVersion = "V1.0.060";
      this._serverId = 2;
      this._logoPath = "/res/aten.PNG";
      this._copyright = "Copyright (C) 2008 ATEN International Co., Ltd.";
      this._productConfigFileId = "CFG-KNs-0mWjo3k461jWq3Moz7iEn80w4";
      this._productClassName = "com.jalvoro.javaclient.product.session.KNProductImp";
      this._mode2BiosDisplayOption = "Show Channel/User Numbers";
      this._bitMode = 2;
      putSetting(2000, 1);
      putSetting(2001, 1);
      putSetting(2002, 0);
      putSetting(2003, 1);
      putSetting(2004, 1);
      break;
    case 5:
      this._productName = "KN2116";
      this._productVersion = "V1.0.060";
      this._serverId = 5;
      this._logoPath = "/res/altusen.jpg";
      this._copyright = "Copyright (C) 2008 ATEN International Co., Ltd.";
      this._productConfigFileId = "CFG-KNs-0mWjo3k461jWq3Moz7iEn80w4";
      this._productClassName = "com.jalvoro.javaclient.product.session.KNProductImp";
      this._mode2BiosDisplayOption = "Show Channel/User Numbers";
      this._bitMode = 2;
      putSetting(2000, 1);
      putSetting(2009, 0);
      putSetting(2012, 0);
      putSetting(2004, 1);
      putSetting(2001, 0);
      putSetting(2002, 0);
      putSetting(2005, 1);
      putSetting(2006, 0);
      putSetting(2010, 0);
      putSetting(2011, 0);
      putSetting(2007, 4);
      putSetting(2013, 0);
      break;
    case 12:
    case 21:
    case 25:
      this._productName = "KN4140v";
      this._productVersion = "V1.0.060";
      this._serverId = 18;
      this._logoPath = "/res/altusen.jpg";
      this._copyright = "Copyright (C) 2008 ATEN International Co., Ltd.";
      this._productConfigFileId = "CFG-KNs-0mWjo3k461jWq3Moz7iEn80w4";
      this._productClassName = "com.jalvoro.javaclient.product.session.KNProductImp";
      this._mode2BiosDisplayOption = "Show Channel/User Numbers";
      putSetting(2018, 1);

      if (21 == this._productId) {
        this._serverId = 21;
        this._logoPath = "/res/logo.gif";
        putSetting(2015, 1);
        putSetting(2017, 1);
        putSetting(2020, 1);
      }

      if (25 == this._productId) {
        this._serverId = 25;
        this._logoPath = "/res/logo.gif";
        putSetting(2017, 1);
        putSetting(2018, 0);
      }
      else if (12 == this._productId) {
        putSetting(2016, 1);
        putSetting(2017, 1);
        this._maxChannels = 20;
      }

      this._bitMode = 2;
      this._bufferSize = 256;
      putSetting(2000, 1);
      putSetting(2009, 1);
      putSetting(2012, 0);
      putSetting(2004, 0);
      putSetting(2001, 1);
      putSetting(2002, 1);
      putSetting(2005, 1);
      putSetting(2006, 1);
      putSetting(2010, 0);
      putSetting(2011, 0);
      putSetting(2007, 6);
      putSetting(2013, 1);
      putSetting(2014, 1);
      break;
    case 22:
    case 23:
      this._productName = "KN4140v";
      this._productVersion = "V1.0.060";

      if (this._productId == 23)
        this._serverId = 23;
      else if (this._productId == 22) {
        this._serverId = 22;
      }
      this._logoPath = "/res/altusen.jpg";
      this._copyright = "Copyright (C) 2008 ATEN International Co., Ltd.";
      this._productConfigFileId = "CFG-KNs-0mWjo3k461jWq3Moz7iEn80w4";
      this._productClassName = "com.jalvoro.javaclient.product.session.KNProductImp";
      this._mode2BiosDisplayOption = "Show Channel/User Numbers";
      this._bitMode = 2;
      this._bufferSize = 256;
      putSetting(2000, 1);
      putSetting(2009, 1);
      putSetting(2012, 0);
      putSetting(2004, 0);
      putSetting(2001, 1);
      putSetting(2002, 1);
      putSetting(2005, 1);
      putSetting(2006, 1);
      putSetting(2010, 0);
      putSetting(2011, 0);
      putSetting(2007, 6);
      putSetting(2013, 1);
      putSetting(2019, 1);
      putSetting(2018, 1);
      putSetting(2017, 1);

      if (23 == this._productId) {
        this._serverId = 23;
        this._logoPath = "/res/logo.gif";
        putSetting(2018, 0);
      }

      break;
    case 33:
      this._productName = "KN8164";
      this._productVersion = "V1.0.060";
      this._serverId = 28;
      this._logoPath = getDefaultLogoPath();
      this._copyright = "Copyright (C) 2008 ATEN International Co., Ltd.";
      this._productConfigFileId = "CFG-KNs-0mWjo3k461jWq3Moz7iEn80w4";
      this._productClassName = "com.jalvoro.javaclient.product.session.KNProductImp";
      this._mode2BiosDisplayOption = "Show Channel/User Numbers";
      putSetting(2018, 0);
      putSetting(2016, 1);
      putSetting(2017, 1);
      this._maxChannels = 20;
      this._bitMode = 2;
      this._bufferSize = 256;
      putSetting(2000, 1);
      putSetting(2009, 1);
      putSetting(2012, 0);
      putSetting(2004, 0);
      putSetting(2001, 1);
      putSetting(2002, 1);
      putSetting(2005, 1);
      putSetting(2006, 1);
      putSetting(2010, 0);
      putSetting(2011, 0);
      putSetting(2007, 6);
      putSetting(2013, 1);
      putSetting(2020, 0);
      putSetting(2014, 1);
      break;
    case 201:
      this._productName = "CN8000";
      this._productVersion = "V1.5.143";
      this._serverId = 8736;
      this._logoPath = "/res/aten.PNG";
      this._copyright = "Copyright (C) 2008 ATEN International Co., Ltd.";
      this._productConfigFileId = "CFG-CN8000-0mWjo3k461jWq3Moz7iEn80w4";
      this._productClassName = "com.jalvoro.javaclient.product.cn8000.CN8000ProductImp";
      this._mode2BiosDisplayOption = "Show User Numbers";
      this._productConfigFileId2 = "CFG-CN8000-0mWjo3k461jWq3Moz7iEn80w4";
      this._bitMode = 1;
      this._bufferSize = 10;
      putSetting(2017, 0);
      break;
    case 202:
      this._productName = "Tele-Console K1-VS";
      this._productVersion = "V1.0.060";
      this._serverId = 8736;
      this._logoPath = "/res/logo.gif";
      this._copyright = "";
      this._productConfigFileId = "CFG-CN8000-0mWjo3k461jWq3Moz7iEn80w4";
      this._productClassName = "com.jalvoro.javaclient.product.cn8000.CN8000ProductImp";
      this._mode2BiosDisplayOption = "Show User Numbers";
      this._productConfigFileId2 = "CFG-CN8000-0mWjo3k461jWq3Moz7iEn80w4";
      this._bitMode = 1;
      break;
    case 203:
      this._productName = "IP8000";
      this._productVersion = "V1.0.087";
      this._serverId = 8737;
      this._logoPath = "/res/aten.PNG";
      this._copyright = "Copyright (C) 2008 ATEN International Co., Ltd.";
      this._productConfigFileId = "CFG-IP8000-0mWjo3k461jWq3Moz7iEn80w4";
      this._productClassName = "com.jalvoro.javaclient.product.cn8000.CN8000ProductImp";
      this._productConfigFileId2 = "CFG-IP8000-0mWjo3k461jWq3Moz7iEn80w4";
      this._bitMode = 1;
    }
  }

  void loadOverrides(String path)
  {
    String val = DialogUtil.readValue(path, "ProductID");
    if ((val != null) && (val.length() > 0)) {
      try {
        this._productId = Integer.parseInt(val);
      }
      catch (Exception localException) {
      }
    }
    loadProductSettings();

    val = DialogUtil.readValue(path, "ProductName");
    if ((val != null) && (val.length() > 0)) {
      this._productName = val;
    }

    val = DialogUtil.readValue(path, "ProductVersion");
    if ((val != null) && (val.length() > 0)) {
      this._productVersion = val;
    }

    val = DialogUtil.readValue(path, "ProductLogoPath");
    if ((val != null) && (val.length() > 0)) {
      this._logoPath = val;
    }

    val = DialogUtil.readValue(path, "ProductCopyRight");
    if ((val != null) && (val.length() > 0)) {
      this._copyright = val;
    }

    val = DialogUtil.readValue(path, "ProductConfigFileID");
    if ((val != null) && (val.length() > 0)) {
      this._productConfigFileId = val;
    }

    val = DialogUtil.readValue(path, "ProductClassName");
    if ((val != null) && (val.length() > 0)) {
      this._productClassName = val;
    }

    val = DialogUtil.readValue(path, "ServerID");
    if ((val != null) && (val.length() > 0)) {
      try {
        this._serverId = Integer.parseInt(val);
      }
      catch (Exception localException1)
      {
      }
    }
    ApplicationRegistry.getLogger().log(toString());
  }

  public void putSetting(int key, int val) {
    this._productSettings.put(new Integer(key), new Integer(val));
  }

  public boolean isSettingEnabled(int key) {
    Integer localInteger = (Integer)this._productSettings.get(new Integer(key));
    if (localInteger == null) {
      return false;
    }

    return localInteger.intValue() != 0;
  }

  public int getSetting(int key)
  {
    Integer localInteger = (Integer)this._productSettings.get(new Integer(key));
    if (localInteger == null) {
      return 0;
    }

    return localInteger.intValue();
  }

  public String getLogoPath()
  {
    return this._logoPath;
  }

  public String getProductName()
  {
    return this._productName;
  }

  public String getProductVersion()
  {
    return this._productVersion;
  }

  public int getServerId()
  {
    return this._serverId;
  }

  public String getCopyRight()
  {
    return this._copyright;
  }

  public String getDisplayOption()
  {
    return this._mode2BiosDisplayOption;
  }

  public String getLangResourcePath()
  {
    return this._langResourcePath;
  }

  @Override
  public String toString()
  {
    String localObject = "Product ID: " + this._productId + ", ";
    localObject = (String)localObject + "Product Name: " + this._productName + ", ";
    localObject = (String)localObject + "Product Version: " + this._productVersion + "\n";
    localObject = (String)localObject + "Product Config File ID: " + this._productConfigFileId + "\n";
    localObject = (String)localObject + "Product LogoPath: " + this._logoPath + "\n";
    localObject = (String)localObject + "Product CopyRight: " + this._copyright + "\n";
    localObject = (String)localObject + "Product ClassName: " + this._productClassName + "\n";
    localObject = (String)localObject + "ServerID: " + this._serverId;
    return localObject;
  }
}
