"""Writes values/public.xml and values/ids.xml that pin aapt's ids to the given R.java,
or (--check) compares an aapt R.java with the given one."""
import re, sys

def read_r(path):
    cur, ids = None, {}
    for line in open(path, encoding="utf-8"):
        m = re.match(r"\s*public static final class (\w+)", line)
        if m:
            cur = m.group(1)
            continue
        m = re.match(r"\s*public static final int (\w+)\s*=\s*(0x[0-9a-fA-F]+|\d+);", line)
        if m and cur != "styleable":
            ids[(cur, m.group(1))] = int(m.group(2), 0)
    return ids

if sys.argv[1] == "--check":
    given, made = read_r(sys.argv[2]), read_r(sys.argv[3])
    bad = [f"{t}.{n}: {made[(t, n)]:#x} != {given.get((t, n), 0):#x}" for (t, n) in made if given.get((t, n)) != made[(t, n)]]
    if bad:
        sys.exit("resource ids differ from R.java:\n  " + "\n  ".join(bad))
    sys.exit(0)

given, made, out = read_r(sys.argv[1]), read_r(sys.argv[2]), sys.argv[3]
unknown = [f"{t}.{n}" for (t, n) in made if (t, n) not in given and t != "id"]
if unknown:
    sys.exit("resources not named in R.java:\n  " + "\n  ".join(sorted(unknown)))
with open(f"{out}/ids.xml", "w", encoding="utf-8") as f:
    f.write("<resources>\n")
    for (t, n) in sorted(given):
        if t == "id":
            f.write(f'  <item type="id" name="{n}"/>\n')
    f.write("</resources>\n")
with open(f"{out}/public.xml", "w", encoding="utf-8") as f:
    f.write("<resources>\n")
    for (t, n), v in sorted(given.items()):
        if (t, n) in made or t == "id":
            f.write(f'  <public type="{t}" name="{n}" id="{v:#010x}"/>\n')
    f.write("</resources>\n")
