#!/usr/bin/env python3
"""Build step run by Maven (generate-sources): puts the AARs of target/aars on the class path and
links the Android resources with Debian's aapt.

1. Unpacks each AAR and copies its classes (classes.jar, libs/*.jar) into target/classes.
2. Copies each AAR's res/ with the rewrites that aapt1 needs (see shared build notes).
3. Runs aapt on src/main/AndroidManifest.xml, src/main/res and the AAR resources: the app's R and
   the player's R (com.lorlevik.vuforia.dpuc) as final constants, target/resources.ap_.
4. Writes an R for each library package from its R.txt, with the ids of the linked table
   (androidx.cardview keeps the R.java of the sources, whose ids public.xml pins).
5. Writes com/android/tools/test_config.properties for Robolectric's binary resources.
"""
import glob, os, re, shutil, subprocess, sys, zipfile

TOP = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
T = os.path.join(TOP, "target")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
APP_PACKAGE = "com.lorlevik.frontline"
EXTRA_PACKAGES = ["com.lorlevik.vuforia.dpuc"]
KEEP_R = {"androidx.cardview"}


def unpack_aars():
    libs = []
    classes = os.path.join(T, "classes")
    os.makedirs(classes, exist_ok=True)
    for aar in sorted(glob.glob(os.path.join(T, "aars", "*", "*.aar"))):
        out = os.path.join(T, "aar", os.path.basename(aar)[:-4])
        if not os.path.isdir(out):
            with zipfile.ZipFile(aar) as z:
                z.extractall(out)
            for jar in [os.path.join(out, "classes.jar")] + glob.glob(os.path.join(out, "libs", "*.jar")):
                if os.path.isfile(jar):
                    with zipfile.ZipFile(jar) as z:
                        for name in z.namelist():
                            if name.endswith(".class") or not (name.endswith("/") or name.startswith("META-INF/")):
                                z.extract(name, classes)
        manifest = open(os.path.join(out, "AndroidManifest.xml"), encoding="utf-8").read()
        package = re.search(r'package="([^"]+)"', manifest).group(1)
        libs.append((out, package))
    return libs


def rewrite_res(src, dst):
    """Copies an AAR's res folder with the rewrites aapt1 needs."""
    macros = {}
    for path in glob.glob(os.path.join(src, "values*", "*.xml")):
        for name, value in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', open(path, encoding="utf-8").read()):
            macros[name] = value
    for folder in sorted(os.listdir(src)):
        version = re.search(r"-v(\d+)(?:-|$)", folder)
        if version and int(version.group(1)) >= 30:
            continue
        os.makedirs(os.path.join(dst, folder), exist_ok=True)
        for name in os.listdir(os.path.join(src, folder)):
            source = os.path.join(src, folder, name)
            target = os.path.join(dst, folder, name)
            if not name.endswith(".xml"):
                shutil.copyfile(source, target)
                continue
            text = open(source, encoding="utf-8").read()
            text = re.sub(r"<id\b", '<item type="id"', text)
            text = re.sub(r"\s*<macro\b[^>]*>[^<]*</macro>", "", text)
            text = re.sub(r"@macro/([\w.]+)", lambda m: macros[m.group(1)], text)
            text = re.sub(r'\s+android:lStar="[^"]*"', "", text)
            text = re.sub(r'\s*<attr name="android:lStar"\s*/>', "", text)
            text = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"', r'<attr name="\1"', text)
            if folder.startswith("layout"):
                text = text.replace('"@id/', '"@+id/')
            text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>',
                          r'<item name="\1" type="dimen" format="fraction">\2</item>', text)
            open(target, "w", encoding="utf-8").write(text)


def parse_symbols(path):
    """R.txt rows: (type, kind, name) -> value text."""
    symbols = {}
    for line in open(path, encoding="utf-8"):
        parts = line.strip().split(" ", 3)
        if len(parts) == 4:
            symbols[(parts[1], parts[2])] = (parts[0], parts[3])
    return symbols


def write_r(package, names, table, gen):
    classes = {}
    for kind, name in names:
        if (kind, name) not in table:
            # Dropped by the rewrites (android:lStar, -v30 folders): an android:X index reads the
            # library's own X attribute, anything else has no resource here.
            twin = (kind, name.replace("_android_", "_", 1))
            if twin != (kind, name) and twin in table:
                table[(kind, name)] = table[twin]
            else:
                table[(kind, name)] = ("int", "0") if names[(kind, name)][0] == "int" else ("int[]", "{ }")
        classes.setdefault(kind, []).append((name,) + table[(kind, name)])
    lines = ["package %s;" % package, "", "public final class R {"]
    for kind in sorted(classes):
        lines.append("  public static final class %s {" % kind)
        for name, jtype, value in sorted(classes[kind]):
            lines.append("    public static final %s %s = %s;" % (jtype, name, value))
        lines.append("  }")
    lines.append("}")
    folder = os.path.join(gen, *package.split("."))
    os.makedirs(folder, exist_ok=True)
    open(os.path.join(folder, "R.java"), "w", encoding="utf-8").write("\n".join(lines) + "\n")


def main():
    libs = unpack_aars()
    res_dirs = []
    for out, package in libs:
        if os.path.isdir(os.path.join(out, "res")) and os.listdir(os.path.join(out, "res")):
            dst = os.path.join(T, "aar-res", os.path.basename(out))
            if not os.path.isdir(dst):
                rewrite_res(os.path.join(out, "res"), dst)
            res_dirs.append(dst)
    gen = os.path.join(T, "generated-sources", "r")
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    symbols_dir = os.path.join(T, "r-symbols")
    os.makedirs(symbols_dir, exist_ok=True)
    assets = os.path.join(TOP, "src", "main", "assets")
    command = ["aapt", "package", "-f", "--auto-add-overlay", "--no-version-vectors",
               "-M", os.path.join(TOP, "src", "main", "AndroidManifest.xml"),
               "-S", os.path.join(TOP, "src", "main", "res")]
    for res in res_dirs:
        command += ["-S", res]
    command += ["-I", FRAMEWORK, "-J", gen, "--output-text-symbols", symbols_dir,
                "-F", os.path.join(T, "resources.ap_"), "-m", "--extra-packages", ":".join(EXTRA_PACKAGES)]
    if os.path.isdir(assets):
        command += ["-A", assets]
    result = subprocess.run(command)
    if result.returncode != 0:
        sys.exit(result.returncode)
    table = parse_symbols(os.path.join(symbols_dir, "R.txt"))
    for out, package in libs:
        r_txt = os.path.join(out, "R.txt")
        if package in KEEP_R or not os.path.isfile(r_txt) or os.path.getsize(r_txt) == 0:
            continue
        write_r(package, parse_symbols(r_txt), table, gen)

    config = os.path.join(T, "test-classes", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as f:
        f.write("android_merged_manifest=%s\n" % os.path.join(TOP, "src", "main", "AndroidManifest.xml"))
        f.write("android_merged_assets=%s\n" % assets)
        f.write("android_resource_apk=%s\n" % os.path.join(T, "resources.ap_"))
        f.write("android_custom_package=%s\n" % APP_PACKAGE)


if __name__ == "__main__":
    main()
