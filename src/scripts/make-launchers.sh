#!/bin/bash
# Writes target/bin/<ClassName>: one command per compiled class with a main,
# running it with the build's classpath and the VTK/OpenCV native folders.
base="$1"
bin="$base/target/bin"
mkdir -p "$bin"
grep -rl "static void main" "$base/src/main/java" | while read -r src; do
  cls="${src#$base/src/main/java/}"
  cls="${cls%.java}"
  [ -f "$base/target/classes/$cls.class" ] || continue
  name="$(basename "$cls")"
  cat > "$bin/$name" <<LAUNCH
#!/bin/bash
natives="\$(ls -d /usr/lib/*/java/vtk-Linux-* 2>/dev/null | head -1):/usr/lib/jni:\$(ls -d /usr/lib/*/jni 2>/dev/null | head -1)"
exec java \$FENNEBEX_JAVA_OPTS -Djava.library.path="\$natives" -cp "$base/target/classes:\$(cat "$base/target/classpath.txt")" ${cls//\//.} "\$@"
LAUNCH
  chmod +x "$bin/$name"
done
# stand-ins for outside programs that the tools run by name (see README)
if [ -d "$base/stubs/bin" ]; then
  cp "$base"/stubs/bin/* "$bin"/ && chmod +x "$bin"/*
fi
