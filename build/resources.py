"""Build step: unpacks the AAR dependencies that Maven copied to target/aars
(their classes go to target/classes), merges their res/ with src/main/res
through Debian's aapt against framework-res.apk, writes the libraries' R
classes to target/generated-sources/r and the packaged resources for
Robolectric (target/resources.ap_ and com/android/tools/test_config.properties)."""
import os, re, shutil, subprocess, sys, zipfile

base = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
target = os.path.join(base, "target")
aars = os.path.join(target, "aars")
classes = os.path.join(target, "classes")
gen = os.path.join(target, "generated-sources", "r")
libres = os.path.join(target, "aar-res")
framework = "/usr/share/android-framework-res/framework-res.apk"

# attributes of the framework that aapt compiles against; newer ones are dropped from library res
dump = subprocess.run(["aapt", "dump", "resources", framework], capture_output=True, text=True).stdout
known = set(re.findall(r" android:attr/(\w+):", dump))
def unknown(m):
    return m.group(0) if m.group(1) in known else ""

for d in (gen, libres):
    shutil.rmtree(d, ignore_errors=True)
os.makedirs(classes, exist_ok=True)
packages, resdirs = [], []
for name in sorted(os.listdir(aars)):
    with zipfile.ZipFile(os.path.join(aars, name)) as aar:
        manifest = aar.read("AndroidManifest.xml").decode()
        package = re.search(r'package="([^"]+)"', manifest).group(1)
        jars = [n for n in aar.namelist() if n == "classes.jar" or (n.startswith("libs/") and n.endswith(".jar"))]
        for jar in jars:
            path = os.path.join(target, "aar-jar.tmp")
            with open(path, "wb") as out:
                out.write(aar.read(jar))
            with zipfile.ZipFile(path) as j:
                for entry in j.namelist():
                    if entry.endswith(".class") or entry.endswith(".kotlin_module"):
                        j.extract(entry, classes)
            os.remove(path)
        res = [n for n in aar.namelist() if n.startswith("res/") and not n.endswith("/")]
        if not res and "R.txt" not in aar.namelist():
            continue
        packages.append(package)
        if res:
            root = os.path.join(libres, name[:-4])
            for entry in res:
                data = aar.read(entry)
                if entry.endswith(".xml"):
                    text = data.decode()
                    text = re.sub(r'\s*<item name="android:(\w+)"[^<]*</item>', unknown, text)
                    text = re.sub(r'\s*<attr name="android:(\w+)"\s*/>', unknown, text)
                    text = re.sub(r'\s*android:(\w+)="[^"]*"', unknown, text)
                    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
                    data = text.encode()
                out = os.path.join(root, entry)
                os.makedirs(os.path.dirname(out), exist_ok=True)
                with open(out, "wb") as f:
                    f.write(data)
            resdirs.append(os.path.join(root, "res"))

manifest = os.path.join(base, "src/main/AndroidManifest.xml")
apk = os.path.join(target, "resources.ap_")
cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
       "-M", manifest, "-I", framework, "-J", gen, "-F", apk,
       "-S", os.path.join(base, "src/main/res")]
for r in resdirs:
    cmd += ["-S", r]
os.makedirs(gen, exist_ok=True)
cmd += ["--extra-packages", ":".join(sorted(set(packages)))]
subprocess.run(cmd, check=True)
# the app's own R classes are committed with these ids
own = re.search(r'package="([^"]+)"', open(manifest).read()).group(1)
os.remove(os.path.join(gen, *own.split("."), "R.java"))
config = os.path.join(classes, "com", "android", "tools")
os.makedirs(config, exist_ok=True)
with open(os.path.join(config, "test_config.properties"), "w") as f:
    f.write("android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n"
            % (manifest, apk, "org.zalvotix.libreencrypt.android"))
