#!/usr/bin/env python3
"""Build step run by Maven in generate-sources (see pom.xml).

Maven puts no AAR on a class path and has no Android resource compiler, so this script:
unpacks each AAR's classes into target/classes (test-only AARs into target/test-classes),
copies each AAR's res with the few rewrites Debian's aapt v1 needs, runs aapt once for the
app's R, one R per library package and the resource table Robolectric loads
(target/resources.ap_), and compiles the R classes with javac.

Usage: android_prepare.py <target dir> <framework-res.apk>
"""
import glob
import os
import re
import shutil
import subprocess
import sys
import zipfile

target, framework = sys.argv[1], sys.argv[2]
base = os.path.dirname(target)
work = os.path.join(target, "android")


def read_list(name):
    path = os.path.join(target, name)
    text = open(path).read().strip() if os.path.exists(path) else ""
    return [p for p in text.split(os.pathsep) if p]


def unpack_classes(jar_bytes_or_path, dest):
    with zipfile.ZipFile(jar_bytes_or_path) as jar:
        for entry in jar.namelist():
            if entry.endswith("/") or entry.endswith("module-info.class"):
                continue
            if entry.startswith("META-INF/") and not entry.endswith(".kotlin_module"):
                continue
            jar.extract(entry, dest)


def rewrite_res(src, dest):
    """Copies an AAR's res folder, rewriting AAPT2-era syntax that aapt v1 rejects."""
    for folder in os.listdir(src):
        # resources for API 30 and up refer to framework resources the API 29 framework lacks
        if re.search(r"-v3\d", folder):
            continue
        os.makedirs(os.path.join(dest, folder), exist_ok=True)
        for name in os.listdir(os.path.join(src, folder)):
            path = os.path.join(src, folder, name)
            out = os.path.join(dest, folder, name)
            if not name.endswith(".xml"):
                shutil.copyfile(path, out)
                continue
            text = open(path, encoding="utf-8").read()
            if folder.startswith("values"):
                text = re.sub(r"<id name=\"([^\"]+)\"\s*/>", r'<item type="id" name="\1"/>', text)
                text = re.sub(r"<id name=\"([^\"]+)\"\s*>\s*</id>", r'<item type="id" name="\1"/>', text)
                text = re.sub(r"<dimen name=\"([^\"]+)\">([\d.]+%)</dimen>",
                              r'<item type="dimen" format="fraction" name="\1">\2</item>', text)
                text = re.sub(r"<declare-styleable[^>]*>.*?</declare-styleable>", fix_styleable, text,
                              flags=re.S)
            else:
                text = text.replace('"@id/', '"@+id/')
            open(out, "w", encoding="utf-8").write(text)


def fix_styleable(match):
    seen = set()

    def attr(m):
        name = m.group(1)
        if name in seen:
            return ""
        seen.add(name)
        if name.startswith("android:"):
            return '<attr name="%s"/>' % name
        return m.group(0)

    return re.sub(r"<attr\b[^>]*?\bname=\"([^\"]+)\"[^>]*?(?:/>|>.*?</attr>)", attr, match.group(0), flags=re.S)


runtime = read_list("aars.txt")
test_only = [a for a in read_list("test-aars.txt") if a not in runtime]
stamp = os.path.join(work, "unpacked.txt")
listing = "\n".join(runtime + ["--"] + test_only)
res_dirs, packages = [], []
if not (os.path.exists(stamp) and open(stamp).read() == listing):
    shutil.rmtree(work, ignore_errors=True)
    for aar in runtime + test_only:
        dest_classes = os.path.join(target, "classes" if aar in runtime else "test-classes")
        name = os.path.basename(aar)[:-4]
        unpacked = os.path.join(work, "aar", name)
        with zipfile.ZipFile(aar) as zf:
            zf.extractall(unpacked)
        for jar in [os.path.join(unpacked, "classes.jar")] + glob.glob(os.path.join(unpacked, "libs", "*.jar")):
            if os.path.exists(jar):
                unpack_classes(jar, dest_classes)
        if aar in runtime and os.path.isdir(os.path.join(unpacked, "res")):
            rewrite_res(os.path.join(unpacked, "res"), os.path.join(work, "res", name))
    open(stamp, "w").write(listing)

for aar in runtime:
    name = os.path.basename(aar)[:-4]
    unpacked = os.path.join(work, "aar", name)
    if os.path.isdir(os.path.join(work, "res", name)):
        res_dirs.append(os.path.join(work, "res", name))
    rtxt = os.path.join(unpacked, "R.txt")
    if os.path.exists(rtxt) and os.path.getsize(rtxt) > 0:
        manifest = open(os.path.join(unpacked, "AndroidManifest.xml"), encoding="utf-8").read()
        packages.append(re.search(r'package="([^"]+)"', manifest).group(1))

gen = os.path.join(work, "gen")
shutil.rmtree(gen, ignore_errors=True)
os.makedirs(gen)
cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
       "-M", os.path.join(base, "src", "main", "AndroidManifest.xml"),
       "-S", os.path.join(base, "src", "main", "res")]
for res in res_dirs:
    cmd += ["-S", res]
cmd += ["-I", framework, "-J", gen, "-F", os.path.join(target, "resources.ap_")]
if packages:
    cmd += ["--extra-packages", ":".join(sorted(set(packages)))]
subprocess.run(cmd, check=True)

sources = glob.glob(os.path.join(gen, "**", "R.java"), recursive=True)
subprocess.run(["javac", "-nowarn", "-encoding", "UTF-8", "-d", os.path.join(target, "classes")] + sources,
               check=True)
