#!/usr/bin/env python3
"""Build helper run by Maven (pom.xml, maven-antrun-plugin).

  unpack AAR_DIR CLASSES_DIR   unzip every AAR copied by maven-dependency-plugin and put the
                               classes of its classes.jar and libs/*.jar into CLASSES_DIR
  aapt   AAR_DIR TARGET_DIR    copy the AARs' res/ folders in a form that Debian's aapt (API 29
                               framework) links, run aapt over the app's manifest and resources,
                               write R.java for every package, the resource apk and the
                               test_config.properties that Robolectric reads; also the hosts file
                               that points the app's fixed hosts at this machine's stub server
"""
import glob, os, re, shutil, socket, subprocess, sys, zipfile

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
APP_PACKAGE = "com.belvinix.bookshelf"
# com.facebook.R: the code reads facebook-common's ids through the package of the older SDKs
EXTRA_OWN_PACKAGES = ["com.torvotro.dbcoreandroid", "com.facebook"]
STUB_HOSTS = ["api.bookshop.example", "pns.bookshop.example",
              "quotes.bookshop.example", "qanda.bookshop.example", "memes.bookshop.example",
              "memes.example", "images.bookshop.example"]
# Libraries whose resources override those they depend on come first (aapt: the first -S wins).
ORDER = ["material-", "facebook-share", "facebook-common", "facebook-core", "library-", "constraintlayout-",
         "appcompat-1", "appcompat-resources", "media-", "fragment-", "activity-", "recyclerview-",
         "coordinatorlayout-", "swiperefreshlayout-", "viewpager", "drawerlayout-", "transition-",
         "cardview-", "browser-", "legacy-", "vectordrawable", "customview-", "core-ktx", "core-1"]


def unpack(aar_dir, classes_dir):
    out = os.path.join(aar_dir, "unpacked")
    os.makedirs(classes_dir, exist_ok=True)
    for aar in sorted(glob.glob(os.path.join(aar_dir, "*.aar"))):
        dest = os.path.join(out, os.path.basename(aar)[:-4])
        stamp = os.path.join(dest, ".unpacked")
        if os.path.exists(stamp):
            continue
        with zipfile.ZipFile(aar) as z:
            z.extractall(dest)
        jars = [os.path.join(dest, "classes.jar")] + glob.glob(os.path.join(dest, "libs", "*.jar"))
        for jar in jars:
            if not os.path.exists(jar):
                continue
            with zipfile.ZipFile(jar) as z:
                for name in z.namelist():
                    if name.endswith("/") or name == "module-info.class" or (
                            name.startswith("META-INF/") and not name.endswith(".kotlin_module")):
                        continue
                    z.extract(name, classes_dir)
        open(stamp, "w").close()


def framework_attrs():
    dump = subprocess.run(["aapt", "dump", "resources", FRAMEWORK], capture_output=True, text=True).stdout
    return set(re.findall(r"android:attr/(\w+)", dump))


def api_of(folder):
    m = re.search(r"-v(\d+)$", folder)
    return int(m.group(1)) if m else 0


def filter_res(src, dst, known):
    """Copies one AAR's res/ into dst in a form that aapt 1 links against API 29."""
    macros = {}
    for f in glob.glob(os.path.join(src, "values*", "*.xml")):
        for name, value in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', open(f, encoding="utf-8").read()):
            macros[name] = value

    def unknown_android(name):
        return name not in known

    for folder in sorted(os.listdir(src)):
        if api_of(folder) >= 30:
            continue
        for path in glob.glob(os.path.join(src, folder, "*")):
            os.makedirs(os.path.join(dst, folder), exist_ok=True)
            target = os.path.join(dst, folder, os.path.basename(path))
            if not path.endswith(".xml"):
                shutil.copyfile(path, target)
                continue
            text = open(path, encoding="utf-8").read()
            text = re.sub(r"@macro/([\w.]+)", lambda m: macros.get(m.group(1), m.group(0)), text)
            text = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', "", text)
            if folder.startswith("values"):
                text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
                text = re.sub(r'<id name="([^"]+)"\s*>\s*</id>', r'<item type="id" name="\1"/>', text)
                text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>',
                              r'<item type="dimen" name="\1" format="fraction">\2</item>', text)
                text = re.sub(r'<attr name="android:lStar"\s*/>', '<attr name="android_lStar" format="float"/>', text)

                def styleable_attr(m):
                    name = m.group(1)
                    if unknown_android(name):
                        return ""
                    return '<attr name="android:%s"/>' % name
                text = re.sub(r'<attr (?:format="[^"]*" )?name="android:(\w+)"[^>/]*(?:/>|>.*?</attr>)', styleable_attr, text,
                              flags=re.S)
                text = re.sub(r'\s*<item name="android:(\w+)"[^>]*>[^<]*</item>',
                              lambda m: "" if unknown_android(m.group(1)) else m.group(0), text)
                text = re.sub(r'\s*<item name="android:(\w+)"\s*/>',
                              lambda m: "" if unknown_android(m.group(1)) else m.group(0), text)
            else:
                if folder.startswith("layout"):
                    text = re.sub(r'"@id/', '"@+id/', text)
                text = re.sub(r'\s+android:(\w+)="[^"]*"',
                              lambda m: "" if unknown_android(m.group(1)) else m.group(0), text)
            open(target, "w", encoding="utf-8").write(text)


def manifest_package(manifest):
    m = re.search(r'package="([^"]+)"', open(manifest, encoding="utf-8").read())
    return m.group(1) if m else None


def rank(name):
    for i, prefix in enumerate(ORDER):
        if name.startswith(prefix):
            return i
    return len(ORDER) - 2


def aapt(aar_dir, target):
    known = framework_attrs()
    res_root = os.path.join(target, "aar-res")
    packages, res_dirs = [], []
    for lib in sorted(glob.glob(os.path.join(aar_dir, "unpacked", "*")), key=lambda d: (rank(os.path.basename(d)), d)):
        src = os.path.join(lib, "res")
        if not os.path.isdir(src) or not os.listdir(src):
            continue
        dst = os.path.join(res_root, os.path.basename(lib))
        if not os.path.exists(dst + ".filtered"):
            shutil.rmtree(dst, ignore_errors=True)
            filter_res(src, dst, known)
            open(dst + ".filtered", "w").close()
        res_dirs.append(dst)
        pkg = manifest_package(os.path.join(lib, "AndroidManifest.xml"))
        if pkg and pkg not in packages and pkg != APP_PACKAGE:
            packages.append(pkg)
    r_dir = os.path.join(target, "generated-sources", "r")
    shutil.rmtree(r_dir, ignore_errors=True)
    os.makedirs(r_dir)
    manifest = os.path.join(ROOT, "src", "main", "AndroidManifest.xml")
    assets = os.path.join(ROOT, "src", "main", "assets")
    apk = os.path.join(target, "resources.ap_")
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
           "-J", r_dir, "-M", manifest, "-I", FRAMEWORK, "-F", apk,
           "--extra-packages", ":".join(EXTRA_OWN_PACKAGES + packages),
           "-S", os.path.join(ROOT, "src", "main", "res")]
    for d in res_dirs:
        cmd += ["-S", d]
    if os.path.isdir(assets):
        cmd += ["-A", assets]
    result = subprocess.run(cmd, capture_output=True, text=True)
    sys.stderr.write("".join(l for l in result.stderr.splitlines(True) if "skipping" not in l))
    if result.returncode != 0:
        sys.exit("aapt failed")
    config_dir = os.path.join(target, "test-classes", "com", "android", "tools")
    os.makedirs(config_dir, exist_ok=True)
    with open(os.path.join(config_dir, "test_config.properties"), "w") as f:
        f.write("android_resource_apk=%s\n" % apk)
        f.write("android_merged_manifest=%s\n" % manifest)
        if os.path.isdir(assets):
            f.write("android_merged_assets=%s\n" % assets)
        f.write("android_custom_package=%s\n" % APP_PACKAGE)
    with open(os.path.join(target, "stub-hosts"), "w") as f:
        f.write("127.0.0.1 localhost %s\n" % socket.gethostname())
        f.write("127.0.0.1 %s\n" % " ".join(STUB_HOSTS))


if __name__ == "__main__":
    {"unpack": unpack, "aapt": aapt}[sys.argv[1]](sys.argv[2], sys.argv[3])
