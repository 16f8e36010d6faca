package au.com.fendelix.gps;

/**
 * Reference ellipsoid and datum parameters for geographic coordinate systems.
 * Calculated parameters such as eccentricity are derived from these.
 */

public class EllipsoidDatum {

  /** Available ellipsoids. */
  private static final Ellipsoid arEllipsoid[] = {
// name, a, 1/f
    new Ellipsoid("Airy 1830", 6377563.3960, 299.32496460),
    new Ellipsoid("Modified Airy", 6377340.1890, 299.32496460),
    new Ellipsoid("Australian National", 6378160.0000, 298.2500),
    new Ellipsoid("Bessel 1841", 6377397.1550, 299.15281280),
    new Ellipsoid("Clarke 1866", 6378206.4000, 294.97869820),
    new Ellipsoid("Clarke 1880", 6378249.1450, 293.4650),
    new Ellipsoid("Everest (India 1830)", 6377276.3450, 300.80170000),
    new Ellipsoid("Everest (1948)", 6377304.0630, 300.80170000),
    new Ellipsoid("Modified Fischer 1960", 6378155.0000, 298.3000),
    new Ellipsoid("Everest (Pakistan)", 6377309.6130, 300.80170000),
    new Ellipsoid("Indonesian 1974",  6378160.000, 298.2470),
    new Ellipsoid("GRS 80",  6378137.0000, 298.257222101),
    new Ellipsoid("Helmert 1906", 6378200.0, 298.3),
    new Ellipsoid("Hough 1960", 6378270.0, 297.0),
    new Ellipsoid("International 1924", 6378388.0, 297.0),
    new Ellipsoid("Krassovsky 1940", 6378245.0, 298.3),
    new Ellipsoid("South American 1969", 6378160.00, 298.25),
    new Ellipsoid("Everest (Malaysia 1969)", 6377295.664, 300.8017),
    new Ellipsoid("Everest (Sabah Sarawak)", 6377298.556, 300.8017),
    new Ellipsoid("WGS 72", 6378135.0000, 298.26),
    new Ellipsoid("WGS 84", 6378137.0000, 298.257223563),
    new Ellipsoid("Bessel 1841 (Namibia)", 6377483.865, 299.1528128),
    new Ellipsoid("Everest (India 1956)", 6377301.243, 300.8017),
  };

  /** Available datums. */
  private static final Datum[] arDatum = {
// name, arEllipsoid index, dx, dy, dz
    new Datum("Adindan",5,-162,-12,206), //Ethiopia & Sudan
    new Datum("Afgooye", 15, -43,-163, 45),  //Somalia
    new Datum("Ain el Abd 1970", 14, -150,-251, -2),  //Saudi Arabia & Bahrain
    new Datum("Anna 1 Astro 1965", 2, -491, -22, 435),
    new Datum("Arc 1950", 5, -143, -90, -294),  //Central Africa & Zambia
    new Datum("Arc 1960", 5, -160, -8, -300),  //Kenya & Tanzania
    new Datum("Ascension Island 58", 14, -207, 107, 52),  //Ascension Island

    new Datum("Astro B4 Sorol Atoll",14,114,-116,-333),
    new Datum("Astro Beacon E",14,145, 75, -272),
    new Datum("Astro DOS 71/4",14,-320, 550, -494),

    new Datum("Astronomic Stn 52", 14,124,-234,-25),
    new Datum("Australian Geod 66", 2,-133,-48,148),
    new Datum("Australian Geod 84", 2,-134,-48,149),
    new Datum("Bellevue (IGN)",14,-127,-769,472),
    new Datum("Bermuda 1957",4,-73,213,296),//, Bermuda
    new Datum("Bogota Observatory",14,307,304,-318),
    new Datum("Campo Inchauspe",14,-148,136,90),
    new Datum("Canton Astro 1966",14,298,-304,-375),
    new Datum("Cape",5,-136,-108,-292),
    new Datum("Cape Canaveral",4,-2,150,181),
    new Datum("Carthage",5,-263,6,431),
    new Datum("CH-1903",3,674,15,405),
    new Datum("Chatham 1971",14,175,-38,113),
    new Datum("Chua Astro",14,-134,229,-29),
    new Datum("Corrego Alegre",14,-206,172,-6),
    new Datum("Djakarta (Batavia)",3,-377,681,-50),
    new Datum("DOS 1968",14,230,-199,-752),
    new Datum("Easter Island 1967",14,211,147,111),
    new Datum("European 1950",14,-87,-98,-121),
    new Datum("European 1979",14,-86,-98,-119),
    new Datum("Finland Hayford",14,-78,-231,-97),
    new Datum("Gandajika Base",14,-133,-321,50),
    new Datum("Geodetic Datum 49",14,84,-22,209),
    new Datum("Guam 1963",4,-100,-248,259),
    new Datum("GUX 1 Astro",14,252,-209,-751),
    new Datum("Hjorsey 1955",14,-73,46,-86),
    new Datum("Hong Kong 1963",14,-156,-271,-189),
    new Datum("Indian Bangladesh",6,289,734,257),
    new Datum("Indian Thailand",6,214,836,303),
    new Datum("Ireland 1965",1,506,-122,611),
    new Datum("ISTS 073 Astro 69",14,208,-435,-229),//Diego Garcia
    new Datum("Johnston Island",14,191,-77,-204),
    new Datum("Kandawala",6,-97,787,86), //Sri Lanka
    new Datum("Kerguelen Island",14,145,-187,103),
    new Datum("Kertau 1948",7,-11,851,5),
    new Datum("L.C. 5 Astro",4,42,124,147),
    new Datum("Liberia 1964",5,-90,40,88),
    new Datum("Luzon Mindanao",4,-133,-79,-72),
    new Datum("Luzon Philippines",4,-133,-77,-51),
    new Datum("Mahe 1971",5,41,-220,-134),
    new Datum("Marco Astro",14,-289,-124,60),//Salvage Islands
    new Datum("Massawa",3,639,405,60),
    new Datum("Merchich",5, 31, 146, 47),
    new Datum("Midway Astro 1961",14,912,-58,1227),
    new Datum("Minna",5,-92,-93,122),
    new Datum("NAD27 Alaska",4,-5,135,172),
    new Datum("NAD27 Bahamas",4,-4,154,178),
    new Datum("NAD27 Canada",4,-10,158,187),
    new Datum("NAD27 Canal Zone",4,0,125,201),
    new Datum("NAD27 Caribbean",4,-7,152,178),
    new Datum("NAD27 Central",4,0,125,194),
    new Datum("NAD27 CONUS",4,-8,160,176),
    new Datum("NAD27 Cuba",4,-9,152,178),
    new Datum("NAD27 Greenland",4,11,114,195),
    new Datum("NAD27 Mexico",4,-12,130,190),
    new Datum("NAD27 San Salvador",4,1,140,165),
    new Datum("NAD83", 11, 0, 0, 0),
    new Datum("Nahrwn Masirah Ilnd",5,-247,-148,369),//Oman
    new Datum("Nahrwn Saudi Arbia",5,-231,-196,482),//Saudia Arabia
    new Datum("Nahrwn United Arab",5,-249,-156,381),//United Arab Emirates (UAE)
    new Datum("Naparima BWI",14,-2,374,172),
    new Datum("Observatorio 1966",14,-425,-169,81),
    new Datum("Old Egyptian",12,-130,110,-13),
    new Datum("Old Hawaiian",4,61,-285,-181),
    new Datum("Oman",5,-346,-1,224),
    new Datum("Ord Srvy Grt Britn",0,375,-111,431),
    new Datum("Pico De Las Nieves",14,-307,-92,127),
    new Datum("Pitcairn Astro 1967",14,185,165,42),
    new Datum("Prov So Amrican 56",14,-288,175,-376),//South America
    new Datum("Prov So Chilean 63",14,16,196,93),//South America
    new Datum("Puerto Rico",4,11,72,-101),
    new Datum("Qatar National",14,-128,-283,22),
    new Datum("Qornoq",14,164,138,-189),
    new Datum("Reunion",14,94,-948,-1262),

    new Datum("Rome 1940",14,-225,-65,9),
    new Datum("RT 90",3,498,-36,568),//Sweden
    new Datum("Santo (DOS)",14,170,42,84),
    new Datum("Sao Braz",14,-203,141,53),
    new Datum("Sapper Hill 1943",14,-355,16,74),
    new Datum("Schwarzeck",21,616,97,-251),//Namibia
    new Datum("South American 69",16,-57,1,-41),
    new Datum("South Asia",8,7, -10, -26),//Singapore
    new Datum("Southeast Base",14,-499,-249,314),
    new Datum("Southwest Base",14,-104,167,-38),
    new Datum("Timbalai 1948",6,-689,691,-46),//Brunei, E Malasia, Sarawak & Sabah
    new Datum("Tokyo",3,-128,481,664),

    new Datum("Tristan Astro 1968",14,-632,438,-609),
    new Datum("Viti Levu 1916",5,51,391,-36),//Fiji (Islands of Nandi & Mba)
    new Datum("Wake-Eniwetok 60",13,101,52,-39),
    new Datum("WGS 72",19,0,0,5),//World Geodetic System 72 (WGS 72)
    new Datum("WGS 84",20,0,0,0),//World Geodetic System 84 (WGS 84)
    new Datum("Zanderij",14,-265,120,-358),
  };

  /**
   *get the semi major axis for an ellipsoid
   * @param datum: datum index
   *
      */
  public static double a(int datum) {
    // Datum indices are positions in arDatum. Reordering or inserting entries changes which datum
    // an existing index selects.
    if ((datum >= 0) && (datum < arDatum.length)) {
      return arEllipsoid[arDatum[datum].ellipsoid].a;
    }
    else {
      // An out-of-range index yields 0 rather than an exception; callers must check numDatums() if
      // 0 matters.
      return 0;
    }
  }

  /**
   * get the flattening for an ellipsoid
   * @param datum: datum index
   *
      */
  public static double f(int datum) {
    if ((datum >= 0) && (datum < arDatum.length)) {
      // An out-of-range index yields 0, which in turn makes es() return 0.
      return 1/arEllipsoid[arDatum[datum].ellipsoid].invf;
    }
    else {
      return 0;
    }
  }

  /**
   * get cartesian offset in x direction
   * @param datum: (int) reference datum index
      */
  public static double dx(int datum) {
    if ((datum >= 0) && (datum < arDatum.length)) {
      return arDatum[datum].dx;
    }
    else {
      return 0;
    }
  }

  /**
   * get cartesian offset in y direction
   * @param datum: (int) reference datum index
      */
  public static double dy(int datum) {
    if ((datum >= 0) && (datum < arDatum.length)) {
      return arDatum[datum].dy;
    }
    else {
      return 0;
    }
  }

  /**
   * get cartesian offset in z direction
   * @param datum: (int) reference datum index
      */
  public static double dz(int datum) {
    if ((datum >= 0) && (datum < arDatum.length)) {
      return arDatum[datum].dz;
    }
    else {
      return 0;
    }
  }

  /**
   * calculate square of eccentricity.
   * @param datum: (int) reference datum index
   */
  public static double es(int datum) {
    double f = f(datum);
    // e² = 2f − f². Example: WGS 84 has f = 1/298.257223563 ≈ 0.0033528, giving e² ≈ 0.0066944.
    return 2*f - f*f;
  }

  /**
   * numDatums: (int) number of datums in database
   */
  public static int numDatums() {
    return arDatum.length;
  }

  /**
   * strDatumName: (String) name of datum
   * @param datum: (int) reference datum index
   */
  public static String strDatumName(int datum) {
    // Out-of-range indices return "Unknown" instead of throwing.
    if ((datum >= 0) && (datum < arDatum.length)) {
      return arDatum[datum].name;
    }
    else {
      return "Unknown";
    }
  }

  /**
   * Return array of datums.
   * <p>
   * Required for dialog selection lists.
   * @return (Datum[]) array of datums.
   */
  public static Datum[] arDatum() {
    // Returns the array itself, so changes made by callers affect every later lookup.
    return arDatum;
  }

  /**
   * Return array of ellipsoids.
   * <p>
   * Required for dialog selection lists.
   * @return (Ellipsoid[]) array of Ellipsoids.
   */
  public static Ellipsoid[] arEllipsoid() {
    // Returns the array itself. The Datum entries refer to it by position, so its order must stay
    // fixed.
    return arEllipsoid;
  }
}
