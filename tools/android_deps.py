#!/usr/bin/env python3
"""Puts the app's Android libraries (AARs) where Maven and aapt can use them.

Maven puts no AAR on a class path, and androidx POMs pin exact version ranges that Maven cannot
reconcile. So this script resolves the graph of tools/aars-main.xml and tools/aars-test.xml itself
(the highest version of each library wins, as in Gradle, with whole families pinned), downloads
each artifact from Maven Central, takes classes.jar (and libs/*.jar) out of every AAR and writes:

  target/android/repo/...           a Maven repository: each AAR's classes as a plain jar, and two
                                    flat POMs (com.qualador:android-libs-main / -test) that list
                                    every library with its own dependencies excluded
  target/android/res/<artifact>/    each AAR's resources, for aapt
  target/android/packages.txt       the package of each AAR that has resources (R classes)
"""
import io, os, re, sys, urllib.request, xml.etree.ElementTree as ET, zipfile

CENTRAL = "https://repo.maven.apache.org/maven2"
ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
OUT = os.path.join(ROOT, "target", "android")
CACHE = os.path.join(os.path.expanduser("~"), ".cache", "qualador-android")
# One version for each whole family, as the Compose BOM and the androidx releases pair them.
FAMILIES = {
    "androidx.compose.runtime": "1.7.6", "androidx.compose.ui": "1.7.6",
    "androidx.compose.foundation": "1.7.6", "androidx.compose.animation": "1.7.6",
    "androidx.compose.material": "1.7.6", "androidx.compose.material3": "1.3.1",
    "androidx.lifecycle": "2.8.7", "androidx.activity": "1.9.3", "androidx.navigation": "2.8.5",
    "androidx.core:core": "1.15.0", "androidx.core:core-ktx": "1.15.0",
}
# Declared by the main pom.xml itself, at the versions supabase-kt needs.
LEFT_TO_MAVEN = ("org.jetbrains.kotlin", "org.jetbrains.kotlinx")
NEWER_ATTRS = [b"lStar"]
NS = "{http://maven.apache.org/POM/4.0.0}"


def vkey(v):
    return [(0, int(p), "") if p.isdigit() else (1, 0, p) for p in re.split(r"[.\-]", v)]


def fetch(path):
    local = os.path.join(CACHE, path)
    if not os.path.exists(local):
        try:
            with urllib.request.urlopen(f"{CENTRAL}/{path}", timeout=60) as r:
                data = r.read()
        except urllib.error.HTTPError as e:
            if e.code == 404:
                return None
            raise
        os.makedirs(os.path.dirname(local), exist_ok=True)
        with open(local + ".part", "wb") as f:
            f.write(data)
        os.replace(local + ".part", local)
    with open(local, "rb") as f:
        return f.read()


def base(g, a, v):
    return f"{g.replace('.', '/')}/{a}/{v}/{a}-{v}"


def pinned(g, a, v):
    return FAMILIES.get(f"{g}:{a}") or FAMILIES.get(g) or v


def pom_deps(g, a, v):
    root = ET.fromstring(fetch(base(g, a, v) + ".pom"))
    deps = []
    for d in root.findall(f"{NS}dependencies/{NS}dependency"):
        get = lambda n: (d.findtext(NS + n) or "").strip()
        if get("scope") in ("test", "provided", "system") or get("optional") == "true":
            continue
        version = get("version").replace("${project.version}", v)
        version = version.strip("[]()").split(",")[0]
        if version and "$" not in version:
            deps.append((get("groupId"), get("artifactId"), version))
    return deps


def resolve(roots):
    chosen = {}
    todo = list(roots)
    while todo:
        g, a, v = todo.pop()
        v = pinned(g, a, v)
        if g.startswith(LEFT_TO_MAVEN) or ((g, a) in chosen and vkey(chosen[(g, a)]) >= vkey(v)):
            continue
        chosen[(g, a)] = v
        todo.extend(pom_deps(g, a, v))
    return chosen


def roots_of(xml):
    root = ET.parse(os.path.join(ROOT, "tools", xml)).getroot()
    return [tuple(d.findtext(NS + n) for n in ("groupId", "artifactId", "version"))
            for d in root.findall(f"{NS}dependencies/{NS}dependency")]


def write(path, data):
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "wb") as f:
        f.write(data)


def classes_of(aar):
    """classes.jar with every libs/*.jar merged into it."""
    out = io.BytesIO()
    seen = set()
    with zipfile.ZipFile(out, "w", zipfile.ZIP_DEFLATED) as dst:
        jars = [n for n in aar.namelist() if n == "classes.jar" or (n.startswith("libs/") and n.endswith(".jar"))]
        for name in jars:
            with zipfile.ZipFile(io.BytesIO(aar.read(name))) as src:
                for entry in src.namelist():
                    if entry not in seen and not entry.endswith("/"):
                        seen.add(entry)
                        dst.writestr(entry, src.read(entry))
    return out.getvalue()


def unpack(g, a, v, packages):
    """Returns True when the library lives in the local repository (it was an AAR)."""
    data = fetch(base(g, a, v) + ".aar")
    if data is None:
        return False
    aar = zipfile.ZipFile(io.BytesIO(data))
    jar_path = os.path.join(OUT, "repo", base(g, a, v) + ".jar")
    if not os.path.exists(jar_path):
        write(jar_path, classes_of(aar))
        write(os.path.join(OUT, "repo", base(g, a, v) + ".pom"),
              f'<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion>'
              f'<groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version></project>'.encode())
    res = [n for n in aar.namelist() if n.startswith("res/") and not n.endswith("/")]
    if res:
        manifest = ET.fromstring(aar.read("AndroidManifest.xml"))
        packages.append((f"{g}_{a}", manifest.get("package")))
        for n in res:
            body = aar.read(n)
            if n.startswith("res/values") and n.endswith(".xml"):
                # aapt v1 reads ids only in the <item type="id"> form.
                body = re.sub(rb'<id name="([^"]+)"\s*/>', rb'<item type="id" name="\1"/>', body)
                # Debian's framework-res.apk is API 29, which lacks these framework attributes.
                body = re.sub(rb'\s*<attr name="android:(?:%s)"\s*/>' % b"|".join(NEWER_ATTRS), b"", body)
            write(os.path.join(OUT, "res", f"{g}_{a}", n), body)
    return True


def flat_pom(name, libs):
    deps = "\n".join(
        f"    <dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>"
        f"<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
        for g, a, v in sorted(libs))
    return (f'<?xml version="1.0" encoding="UTF-8"?>\n<project xmlns="http://maven.apache.org/POM/4.0.0">\n'
            f"  <modelVersion>4.0.0</modelVersion>\n  <groupId>com.qualador</groupId>\n"
            f"  <artifactId>android-libs-{name}</artifactId>\n  <version>1</version>\n  <packaging>pom</packaging>\n"
            f"  <dependencies>\n{deps}\n  </dependencies>\n</project>\n").encode()


def main():
    packages = []
    main_libs = resolve(roots_of("aars-main.xml"))
    test_libs = {k: v for k, v in resolve(roots_of("aars-test.xml")).items() if k not in main_libs}
    for name, libs in (("main", main_libs), ("test", test_libs)):
        for (g, a), v in libs.items():
            unpack(g, a, v, packages)
        write(os.path.join(OUT, "repo", "com/qualador", f"android-libs-{name}", "1", f"android-libs-{name}-1.pom"),
              flat_pom(name, [(g, a, v) for (g, a), v in libs.items()]))
    write(os.path.join(OUT, "packages.txt"), "".join(f"{a} {p}\n" for a, p in sorted(set(packages))).encode())
    print(f"android libraries: {len(main_libs)} main, {len(test_libs)} test, {len(set(packages))} with resources")


if __name__ == "__main__":
    sys.exit(main())
